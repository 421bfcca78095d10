package kd.bos.ksql.dom;

/**
 * Target table of SELECT ... INTO.
 */
public class SqlSelectInto {
    public String new_table;
    public SqlSelectInto(String newTable) {
    this.new_table = newTable;
    }
}
