package kd.bos.ksql.dom;

import java.util.ArrayList;
import java.util.List;

/**
 * A query: a plain select or a union of selects.
 */
public abstract class SqlSelectBase extends SqlObject {
    public List subQueries = new ArrayList();
}
