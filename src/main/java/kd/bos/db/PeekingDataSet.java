/*
 * Holds the first rows read ahead from a query together with a DataSet for the rest. The peeked
 * values become Rows at construction using the remaining set's row meta. getDataSet rebuilds a
 * DataSet from those values under the given algo key and unions it ahead of the remainder, once,
 * then returns the cached result.
 */
package kd.bos.db;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.dataset.RowFactory;

/**
 * 持有预先读取的第一批数据（PeekingValues/PeekingRows）和剩余数据，需要时合并成完整的DataSet。
 */
public class PeekingDataSet {
    private List<Object[]> peekingValues;
    private List<Row> peekingRows;
    private DataSet fetched;
    private DataSet remaining;
    private String algoKey;
    private DataSet dataSet;

    /**
     * 构造PeekingDataSet
     *
     * @param peekingValues 预先读取的第一批数据
     * @param remaining     剩下的数据
     */
    public PeekingDataSet(List<Object[]> peekingValues, DataSet remaining, String algoKey) {
        this.peekingValues = peekingValues;
        this.remaining = remaining;
        this.algoKey = algoKey;
        // Both peekingValues and remaining must be non-null here; each value array is paired with
        // remaining's row meta, so its order and width must match those columns.
        this.peekingRows = new ArrayList<>(peekingValues.size());
        for (Object[] values : peekingValues) {
            peekingRows.add(RowFactory.createRow(remaining.getRowMeta(), values));
        }
    }

    DataSet getRemaining() {
        return this.remaining;
    }

    /**
     * 获取全部数据（第一批数据与剩余数据合并）
     *
     * @return
     */
    public DataSet getDataSet() {
        // Built only on first call; later calls return the same union, so the remaining DataSet is
        // consumed through it only once.
        if (dataSet == null) {
            fetched = Algo.create(algoKey).createDataSet(this.peekingValues, this.remaining.getRowMeta());
            dataSet = fetched.union(remaining);
        }
        return dataSet;
    }

    /**
     * 获取采集到的第一批数据
     *
     * @return
     */
    public List<Row> getPeekingRows() {
        return peekingRows;
    }

    public interface RowMetaDataTypeSetter {
        void setDataType(DataSet peekingValues, DataSet peekingFetched, DataSet remaining);
    }
}
