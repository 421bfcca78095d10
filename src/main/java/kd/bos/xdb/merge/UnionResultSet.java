package kd.bos.xdb.merge;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;

/**
 * The rows of several result sets of the same columns, one result set after the other; the
 * statements that made them close them.
 */
public class UnionResultSet extends WrapCloseResultSet {

    private final Iterator<ResultSet> rest;

    public UnionResultSet(List<ResultSet> rss) throws SQLException {
        super(rss.get(0), null);
        this.rest = rss.subList(1, rss.size()).iterator();
    }

    @Override
    public boolean next() throws SQLException {
        while (!rs.next()) {
            if (!rest.hasNext()) {
                return false;
            }
            rs = rest.next();
        }
        return true;
    }
}
