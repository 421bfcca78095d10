/*
 * Exposes a CachedDataSet as a stream source, reading every row from index 0 to the data set's row
 * count. Closing the source closes the data set unless autoClose was set to false.
 */
package kd.bos.algo.streamsource;

import kd.bos.algo.CachedDataSet;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.InnerRowIterator;

public class CachedDataSetStreamSource extends StreamSource {


    private CachedDataSet dataSet;

    private boolean autoClose;

    public CachedDataSetStreamSource(CachedDataSet  dataSet){
        this(dataSet, true);
    }

    public CachedDataSetStreamSource(CachedDataSet  dataSet, boolean autoClose){
        this.dataSet = dataSet;
        this.autoClose = autoClose;
        this.type = "CachedDataSet";
    }

    @Override
    public RowMeta getRowMeta() {
        return dataSet.getRowMeta();
    }

    @Override
    public InnerRowIterator rowIterator() {
        // A fresh iterator on each call, so each caller reads from the first row again.
        return InnerRowIterator.wrapper(dataSet.iterator(0, dataSet.getRowCount()));
    }

    @Override
    public void close() {
        if(autoClose){
            dataSet.close();
        }
    }
}
