package kd.bos.ksql.dom;

/**
 * Row limit of a select: TOP n (type 0) or TOP n PERCENT (type 1), skipping offset rows.
 */
public class SqlSelectLimit {
    public int offset;
    public int value = -1;
    public int type;
    public SqlSelectLimit() {
    }
    public SqlSelectLimit(int value, int type) {
    this.value = value;
    this.type = type;
    }
}
