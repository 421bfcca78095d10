package kd.bos.ksql.dom;

import java.util.ArrayList;
import java.util.List;

/**
 * (col1, col2) = (select ...).
 */
public class SubQueryUpdateItem extends AbstractUpdateItem {
    /** column names (String). */
    public List columnList = new ArrayList();
    public SqlSelectBase subQuery;
}
