package kd.bos.ksql.shell;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

/**
 * An empty in-memory table with the given columns; the KSQL statement answers with it where no
 * database round trip is made.
 */
public class InternalDataResultSet {
    private final String[] columnNames;
    private final int[] columnTypes;

    public InternalDataResultSet(String[] columnNames, int[] columnTypes) {
        this.columnNames = columnNames;
        this.columnTypes = columnTypes;
    }

    public ResultSet toResultSet() throws SQLException {
        RowSetMetaDataImpl metaData = new RowSetMetaDataImpl();
        metaData.setColumnCount(columnNames.length);
        for (int i = 0; i < columnNames.length; i++) {
            metaData.setColumnName(i + 1, columnNames[i]);
            metaData.setColumnLabel(i + 1, columnNames[i]);
            metaData.setColumnType(i + 1, columnTypes[i]);
        }
        CachedRowSet rowSet = RowSetProvider.newFactory().createCachedRowSet();
        rowSet.setMetaData(metaData);
        return rowSet;
    }
}
