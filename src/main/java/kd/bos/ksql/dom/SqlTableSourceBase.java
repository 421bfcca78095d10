package kd.bos.ksql.dom;

/**
 * A FROM item.
 */
public abstract class SqlTableSourceBase extends SqlObject {
    public String alias;
}
