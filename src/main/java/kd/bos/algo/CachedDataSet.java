package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

/**
 * 缓存数据集的接口. <br>
 */
public interface CachedDataSet {
    /**
     * 获取缓存ID.<br>
     *
     * @return
     */
    String getCacheId();

    /**
     * 获取数据总行数. <br>
     *
     * @return
     */
    int getRowCount();

    /**
     * 获取元数据. <br>
     *
     * @return
     */
    RowMeta getRowMeta();

    /**
     * 获取指定区间的数据. <br>
     * <br>
     *
     * @param start included
     * @param end   excluded
     * @return
     */
    List<Row> getList(int start, int end);

    /**
     * 获取指定区间的数据集. <br>
     *
     * @param start included
     * @param end   excluded
     * @return
     */
    Iterator<Row> iterator(int start, int end);

    /**
     * 关闭缓存数据集.<br>
     */
    void close();

    /**
     * 构建器. <br>
     */
    interface Builder {
        /**
         * 追加一个数据行. <br>
         *
         * @param row
         */
        void append(Row row);

        /**
         * 从数据集中迭代全部行，追加到当前缓存的数据集中. <br>
         *
         * @param rows
         */
        void append(Iterator<Row> rows);

        /**
         * 构建数据集. <br>
         *
         * @return
         */
        CachedDataSet build();
    }
}
