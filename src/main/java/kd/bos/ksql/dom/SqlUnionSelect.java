package kd.bos.ksql.dom;

import java.util.ArrayList;
import java.util.List;

/**
 * left UNION [ALL] right; option 0 UNION, 1 UNION ALL.
 */
public class SqlUnionSelect extends SqlSelectBase {
    public static final int UNION = 0;
    public static final int UNION_ALL = 1;
    public SqlSelectBase left;
    public SqlSelectBase right;
    public int option;
    public List<SqlOrderByItem> orderBy = new ArrayList<SqlOrderByItem>();
}
