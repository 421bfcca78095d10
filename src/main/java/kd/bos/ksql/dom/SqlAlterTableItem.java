package kd.bos.ksql.dom;

/**
 * An action of ALTER TABLE.
 */
public abstract class SqlAlterTableItem extends SqlObject {
}
