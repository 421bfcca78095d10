/*
 * Base for row sources: each one reports a RowMeta, gives an InnerRowIterator over its rows, and
 * can be closed. Subclasses set the type label and may use the shared reference counter.
 */
package kd.bos.algo.streamsource;

import java.io.Closeable;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.InnerRowIterator;

public abstract class StreamSource implements Closeable {

    protected String type = null;

    /**
     * Falls back to "StreamSource" when a subclass leaves type unset.
     */
    public String getType(){
        if(type == null){
            return "StreamSource";
        }
        return type;
    }

    public abstract RowMeta getRowMeta();

    public abstract InnerRowIterator rowIterator();

    @Override
    public abstract void close();

    /**
     * Starts at 0, and CollectionStreamSource.close decrements it.
     */
    public AtomicInteger ref = new AtomicInteger(0); // 引用计数

}
