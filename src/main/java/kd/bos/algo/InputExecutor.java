package kd.bos.algo;

import java.util.Iterator;

public abstract class InputExecutor<I extends Input> implements Iterator<Row> {
    protected I input;
    protected RowMeta rowMeta;
    protected DataType[] dataTypes;

    /**
     * dataTypes is filled only when rowMeta is non-null. Otherwise it stays null, so subclasses
     * must check before use.
     */
    public InputExecutor(I input, RowMeta rowMeta) {
        this.input = input;
        this.rowMeta = rowMeta;
        if (rowMeta != null) {
            this.dataTypes = rowMeta.getDataTypes();
        }
    }

    /**
     * Subclasses open their source here before rows are read.
     */
    public abstract void open();

    @Override
    public abstract Row next();

    @Override
    public abstract boolean hasNext();

    public abstract void close();

    /**
     * Executors reading rows of another meta rebuild them against this rowMeta; by default the row
     * passes through.
     */
    protected Row convertRow(Row row) {
        return row;
    }

}
