package kd.bos.ksql.dom;

import java.util.ArrayList;
import java.util.List;

/**
 * DROP columns (names) and constraints (names; "PRIMARYKEY" for the primary key).
 */
public class SqlAlterTableDropItem extends SqlAlterTableItem {
    public List columnDefItemList = new ArrayList();
    public List constraintItemList = new ArrayList();
}
