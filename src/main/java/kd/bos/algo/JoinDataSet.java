package kd.bos.algo;

/**
 * JoinDataSet 仅仅用来描述join 语义的基本操作, 需要addField或select操作
 */
public interface JoinDataSet {
    /**
     * 两个数据集的连接字段
     * @param leftField
     * @param rightField
     * @return
     */
    JoinDataSet on(String leftField, String rightField);

    /**
     * 两个数据集需要选择的字段
     * @param leftFields
     * @param rightFields
     * @return
     */
    JoinDataSet select(String[] leftFields, String[] rightFields);

    /**
     * 指定若干字段构成新的数据集. <br>
     */
    JoinDataSet select(String... fieldNames);

    /**
     * A hint can be attached before finish.
     */
    JoinDataSet hint(JoinHint hint);

    DataSet finish();
}
