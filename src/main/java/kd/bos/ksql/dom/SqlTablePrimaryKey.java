package kd.bos.ksql.dom;

import java.util.ArrayList;
import java.util.List;

/**
 * CONSTRAINT name PRIMARY KEY [CLUSTERED] (columnList).
 */
public class SqlTablePrimaryKey extends SqlTableConstraint {
    public List columnList = new ArrayList();
    public boolean clustered;
}
