/*
 * Accumulates rows, given as raw value arrays or as Row objects, and turns them into a DataSet
 * through build.
 */
package kd.bos.algo;

/**
 *
 * @Description 数据集构造器
 */
public interface DataSetBuilder {
    void append(Object[] values);

    void append(Row row);

    DataSet build();
}
