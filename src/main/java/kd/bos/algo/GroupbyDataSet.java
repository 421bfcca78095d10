package kd.bos.algo;

/**
 * 用于Group By, 将内部已经计算的内容聚合起来
 */
public interface GroupbyDataSet {
    /**
     * 计算每个组的字段和
     *
     * @param field
     * @return
     */
    GroupbyDataSet sum(String field);

    /**
     * 计算每个组的字段和
     *
     * @param field
     * @param alias
     * @return
     */
    GroupbyDataSet sum(String field, String alias);

    /**
     * 计算每个组的字段平均值.
     *
     * @param field
     * @return
     */
    GroupbyDataSet avg(String field);

    /**
     * 计算每个组的字段平均值.
     *
     * @param field
     * @param alias
     * @return
     */
    GroupbyDataSet avg(String field, String alias);

    /**
     * 计算每个组的字段最大值.
     *
     * @param field
     * @return
     */
    GroupbyDataSet max(String field);

    /**
     * 计算每个组的字段最大值.
     *
     * @param field
     * @param alias
     * @return
     */
    GroupbyDataSet max(String field, String alias);

    /**
     * 保留字段最大的记录.
     *
     * @param field
     * @param alias
     * @return
     */
    GroupbyDataSet maxP(String field, String alias);

    /**
     * 保留字段最大的记录.
     *
     * @param field
     * @param alias
     * @param keyField
     * @return
     */
    GroupbyDataSet maxP(String field, String alias, String keyField);

    /**
     * 计算每个组的字段最小值.
     *
     * @param field
     * @return
     */
    GroupbyDataSet min(String field);

    /**
     * 计算每个组的字段最小值.
     *
     * @param field
     * @param alias
     * @return
     */
    GroupbyDataSet min(String field, String alias);

    /**
     * 保留字段最小的记录.
     *
     * @param field
     * @param alias
     * @return
     */
    GroupbyDataSet minP(String field, String alias);

    /**
     * 保留字段最小的记录.
     *
     * @param field
     * @param alias
     * @param keyField
     * @return
     */
    GroupbyDataSet minP(String field, String alias, String keyField);

    /**
     * 计算每个组的条数
     *
     * @return
     */
    GroupbyDataSet count();

    /**
     * 统计不为NULL的条数.
     *
     * @return
     */
    GroupbyDataSet count(String field);

    /**
     * Aggregates are declared by the chained calls. This produces the grouped result as a DataSet.
     */
    DataSet finish();
}
