/*
 * Sink that user functions write their output rows to, one collect per row.
 */
package kd.bos.algox;

public interface Collector {
    public void collect(RowX row);
}
