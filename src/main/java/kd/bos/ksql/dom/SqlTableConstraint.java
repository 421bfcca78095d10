package kd.bos.ksql.dom;

/**
 * A named table constraint.
 */
public class SqlTableConstraint extends SqlObject {
    public String name;
}
