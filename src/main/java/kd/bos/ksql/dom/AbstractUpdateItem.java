package kd.bos.ksql.dom;

/**
 * An item of an UPDATE's SET list.
 */
public abstract class AbstractUpdateItem extends SqlObject {
}
