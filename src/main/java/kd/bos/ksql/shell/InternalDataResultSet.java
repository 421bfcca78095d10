package kd.bos.ksql.shell;

import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

/**
 * An in-memory table with the given columns and one row of nulls; the KSQL statement answers a
 * throttled connection probe (SELECT 1) with it where no database round trip is made, so a pool
 * validating the connection reads the row it expects.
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
        rowSet.moveToInsertRow();
        for (int i = 0; i < columnNames.length; i++) {
            rowSet.updateNull(i + 1);
        }
        rowSet.insertRow();
        rowSet.moveToCurrentRow();
        rowSet.beforeFirst();
        return rowSet;
    }
}
