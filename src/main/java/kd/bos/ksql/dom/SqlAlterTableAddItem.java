/*
 * Holds the column definitions and table constraints added by one ALTER TABLE ADD action, in two
 * untyped lists.
 */
package kd.bos.ksql.dom;

import java.util.ArrayList;
import java.util.List;

/**
 * ADD columns and constraints.
 */
public class SqlAlterTableAddItem extends SqlAlterTableItem {
    public List columnDefItemList = new ArrayList();
    public List constraintItemList = new ArrayList();
}
