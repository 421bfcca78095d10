package kd.bos.ksql.dom;

import java.util.ArrayList;
import java.util.List;

/**
 * CONSTRAINT name UNIQUE [CLUSTERED] (columnList).
 */
public class SqlTableUnique extends SqlTableConstraint {
    public List columnList = new ArrayList();
    public boolean clustered;
}
