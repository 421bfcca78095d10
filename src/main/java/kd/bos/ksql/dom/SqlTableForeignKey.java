package kd.bos.ksql.dom;

import java.util.ArrayList;
import java.util.List;

/**
 * CONSTRAINT name FOREIGN KEY (columnList) REFERENCES refTableName (refColumnList).
 */
public class SqlTableForeignKey extends SqlTableConstraint {
    public List columnList = new ArrayList();
    public String refTableName;
    public List refColumnList = new ArrayList();
}
