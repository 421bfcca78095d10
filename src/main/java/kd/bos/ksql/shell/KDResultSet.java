package kd.bos.ksql.shell;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * A result set of a KSQL statement: the driver's (or an internal) result set, reporting the
 * KSQL statement as its statement.
 */
public class KDResultSet implements ResultSet {
    private final ResultSet rs;
    private final KDStatement statement;

    public KDResultSet(ResultSet rs, KDStatement statement) {
        this.rs = rs;
        this.statement = statement;
    }

    public KDResultSet(InternalDataResultSet internal, KDStatement statement) throws SQLException {
        this(internal.toResultSet(), statement);
    }

    @Override
    public Statement getStatement() throws SQLException {
        return statement;
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this) || rs.isWrapperFor(iface);
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        return rs.unwrap(iface);
    }

    @Override
    public boolean absolute(int intValue1) throws SQLException {
        return rs.absolute(intValue1);
    }

    @Override
    public void afterLast() throws SQLException {
        rs.afterLast();
    }

    @Override
    public void beforeFirst() throws SQLException {
        rs.beforeFirst();
    }

    @Override
    public void cancelRowUpdates() throws SQLException {
        rs.cancelRowUpdates();
    }

    @Override
    public void clearWarnings() throws SQLException {
        rs.clearWarnings();
    }

    @Override
    public void close() throws SQLException {
        rs.close();
    }

    @Override
    public void deleteRow() throws SQLException {
        rs.deleteRow();
    }

    @Override
    public int findColumn(String stringValue1) throws SQLException {
        return rs.findColumn(stringValue1);
    }

    @Override
    public boolean first() throws SQLException {
        return rs.first();
    }

    @Override
    public Array getArray(String stringValue1) throws SQLException {
        return rs.getArray(stringValue1);
    }

    @Override
    public Array getArray(int intValue1) throws SQLException {
        return rs.getArray(intValue1);
    }

    @Override
    public InputStream getAsciiStream(String stringValue1) throws SQLException {
        return rs.getAsciiStream(stringValue1);
    }

    @Override
    public InputStream getAsciiStream(int intValue1) throws SQLException {
        return rs.getAsciiStream(intValue1);
    }

    @Override
    public BigDecimal getBigDecimal(String stringValue1, int intValue2) throws SQLException {
        return rs.getBigDecimal(stringValue1, intValue2);
    }

    @Override
    public BigDecimal getBigDecimal(String stringValue1) throws SQLException {
        return rs.getBigDecimal(stringValue1);
    }

    @Override
    public BigDecimal getBigDecimal(int intValue1, int intValue2) throws SQLException {
        return rs.getBigDecimal(intValue1, intValue2);
    }

    @Override
    public BigDecimal getBigDecimal(int intValue1) throws SQLException {
        return rs.getBigDecimal(intValue1);
    }

    @Override
    public InputStream getBinaryStream(String stringValue1) throws SQLException {
        return rs.getBinaryStream(stringValue1);
    }

    @Override
    public InputStream getBinaryStream(int intValue1) throws SQLException {
        return rs.getBinaryStream(intValue1);
    }

    @Override
    public Blob getBlob(String stringValue1) throws SQLException {
        return rs.getBlob(stringValue1);
    }

    @Override
    public Blob getBlob(int intValue1) throws SQLException {
        return rs.getBlob(intValue1);
    }

    @Override
    public boolean getBoolean(String stringValue1) throws SQLException {
        return rs.getBoolean(stringValue1);
    }

    @Override
    public boolean getBoolean(int intValue1) throws SQLException {
        return rs.getBoolean(intValue1);
    }

    @Override
    public byte getByte(String stringValue1) throws SQLException {
        return rs.getByte(stringValue1);
    }

    @Override
    public byte getByte(int intValue1) throws SQLException {
        return rs.getByte(intValue1);
    }

    @Override
    public byte[] getBytes(String stringValue1) throws SQLException {
        return rs.getBytes(stringValue1);
    }

    @Override
    public byte[] getBytes(int intValue1) throws SQLException {
        return rs.getBytes(intValue1);
    }

    @Override
    public Reader getCharacterStream(String stringValue1) throws SQLException {
        return rs.getCharacterStream(stringValue1);
    }

    @Override
    public Reader getCharacterStream(int intValue1) throws SQLException {
        return rs.getCharacterStream(intValue1);
    }

    @Override
    public Clob getClob(String stringValue1) throws SQLException {
        return rs.getClob(stringValue1);
    }

    @Override
    public Clob getClob(int intValue1) throws SQLException {
        return rs.getClob(intValue1);
    }

    @Override
    public int getConcurrency() throws SQLException {
        return rs.getConcurrency();
    }

    @Override
    public String getCursorName() throws SQLException {
        return rs.getCursorName();
    }

    @Override
    public Date getDate(String stringValue1, Calendar calendar2) throws SQLException {
        return rs.getDate(stringValue1, calendar2);
    }

    @Override
    public Date getDate(String stringValue1) throws SQLException {
        return rs.getDate(stringValue1);
    }

    @Override
    public Date getDate(int intValue1, Calendar calendar2) throws SQLException {
        return rs.getDate(intValue1, calendar2);
    }

    @Override
    public Date getDate(int intValue1) throws SQLException {
        return rs.getDate(intValue1);
    }

    @Override
    public double getDouble(String stringValue1) throws SQLException {
        return rs.getDouble(stringValue1);
    }

    @Override
    public double getDouble(int intValue1) throws SQLException {
        return rs.getDouble(intValue1);
    }

    @Override
    public int getFetchDirection() throws SQLException {
        return rs.getFetchDirection();
    }

    @Override
    public int getFetchSize() throws SQLException {
        return rs.getFetchSize();
    }

    @Override
    public float getFloat(String stringValue1) throws SQLException {
        return rs.getFloat(stringValue1);
    }

    @Override
    public float getFloat(int intValue1) throws SQLException {
        return rs.getFloat(intValue1);
    }

    @Override
    public int getHoldability() throws SQLException {
        return rs.getHoldability();
    }

    @Override
    public int getInt(String stringValue1) throws SQLException {
        return rs.getInt(stringValue1);
    }

    @Override
    public int getInt(int intValue1) throws SQLException {
        return rs.getInt(intValue1);
    }

    @Override
    public long getLong(String stringValue1) throws SQLException {
        return rs.getLong(stringValue1);
    }

    @Override
    public long getLong(int intValue1) throws SQLException {
        return rs.getLong(intValue1);
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        return rs.getMetaData();
    }

    @Override
    public Reader getNCharacterStream(String stringValue1) throws SQLException {
        return rs.getNCharacterStream(stringValue1);
    }

    @Override
    public Reader getNCharacterStream(int intValue1) throws SQLException {
        return rs.getNCharacterStream(intValue1);
    }

    @Override
    public NClob getNClob(String stringValue1) throws SQLException {
        return rs.getNClob(stringValue1);
    }

    @Override
    public NClob getNClob(int intValue1) throws SQLException {
        return rs.getNClob(intValue1);
    }

    @Override
    public String getNString(String stringValue1) throws SQLException {
        return rs.getNString(stringValue1);
    }

    @Override
    public String getNString(int intValue1) throws SQLException {
        return rs.getNString(intValue1);
    }

    @Override
    public <T> T getObject(String stringValue1, Class<T> class2) throws SQLException {
        return rs.getObject(stringValue1, class2);
    }

    @Override
    public Object getObject(String stringValue1, Map<String, Class<?>> map2) throws SQLException {
        return rs.getObject(stringValue1, map2);
    }

    @Override
    public Object getObject(String stringValue1) throws SQLException {
        return rs.getObject(stringValue1);
    }

    @Override
    public <T> T getObject(int intValue1, Class<T> class2) throws SQLException {
        return rs.getObject(intValue1, class2);
    }

    @Override
    public Object getObject(int intValue1, Map<String, Class<?>> map2) throws SQLException {
        return rs.getObject(intValue1, map2);
    }

    @Override
    public Object getObject(int intValue1) throws SQLException {
        return rs.getObject(intValue1);
    }

    @Override
    public Ref getRef(String stringValue1) throws SQLException {
        return rs.getRef(stringValue1);
    }

    @Override
    public Ref getRef(int intValue1) throws SQLException {
        return rs.getRef(intValue1);
    }

    @Override
    public int getRow() throws SQLException {
        return rs.getRow();
    }

    @Override
    public RowId getRowId(String stringValue1) throws SQLException {
        return rs.getRowId(stringValue1);
    }

    @Override
    public RowId getRowId(int intValue1) throws SQLException {
        return rs.getRowId(intValue1);
    }

    @Override
    public SQLXML getSQLXML(String stringValue1) throws SQLException {
        return rs.getSQLXML(stringValue1);
    }

    @Override
    public SQLXML getSQLXML(int intValue1) throws SQLException {
        return rs.getSQLXML(intValue1);
    }

    @Override
    public short getShort(String stringValue1) throws SQLException {
        return rs.getShort(stringValue1);
    }

    @Override
    public short getShort(int intValue1) throws SQLException {
        return rs.getShort(intValue1);
    }

    @Override
    public String getString(String stringValue1) throws SQLException {
        return rs.getString(stringValue1);
    }

    @Override
    public String getString(int intValue1) throws SQLException {
        return rs.getString(intValue1);
    }

    @Override
    public Time getTime(String stringValue1, Calendar calendar2) throws SQLException {
        return rs.getTime(stringValue1, calendar2);
    }

    @Override
    public Time getTime(String stringValue1) throws SQLException {
        return rs.getTime(stringValue1);
    }

    @Override
    public Time getTime(int intValue1, Calendar calendar2) throws SQLException {
        return rs.getTime(intValue1, calendar2);
    }

    @Override
    public Time getTime(int intValue1) throws SQLException {
        return rs.getTime(intValue1);
    }

    @Override
    public Timestamp getTimestamp(String stringValue1, Calendar calendar2) throws SQLException {
        return rs.getTimestamp(stringValue1, calendar2);
    }

    @Override
    public Timestamp getTimestamp(String stringValue1) throws SQLException {
        return rs.getTimestamp(stringValue1);
    }

    @Override
    public Timestamp getTimestamp(int intValue1, Calendar calendar2) throws SQLException {
        return rs.getTimestamp(intValue1, calendar2);
    }

    @Override
    public Timestamp getTimestamp(int intValue1) throws SQLException {
        return rs.getTimestamp(intValue1);
    }

    @Override
    public int getType() throws SQLException {
        return rs.getType();
    }

    @Override
    public URL getURL(String stringValue1) throws SQLException {
        return rs.getURL(stringValue1);
    }

    @Override
    public URL getURL(int intValue1) throws SQLException {
        return rs.getURL(intValue1);
    }

    @Override
    public InputStream getUnicodeStream(String stringValue1) throws SQLException {
        return rs.getUnicodeStream(stringValue1);
    }

    @Override
    public InputStream getUnicodeStream(int intValue1) throws SQLException {
        return rs.getUnicodeStream(intValue1);
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return rs.getWarnings();
    }

    @Override
    public void insertRow() throws SQLException {
        rs.insertRow();
    }

    @Override
    public boolean isAfterLast() throws SQLException {
        return rs.isAfterLast();
    }

    @Override
    public boolean isBeforeFirst() throws SQLException {
        return rs.isBeforeFirst();
    }

    @Override
    public boolean isClosed() throws SQLException {
        return rs.isClosed();
    }

    @Override
    public boolean isFirst() throws SQLException {
        return rs.isFirst();
    }

    @Override
    public boolean isLast() throws SQLException {
        return rs.isLast();
    }

    @Override
    public boolean last() throws SQLException {
        return rs.last();
    }

    @Override
    public void moveToCurrentRow() throws SQLException {
        rs.moveToCurrentRow();
    }

    @Override
    public void moveToInsertRow() throws SQLException {
        rs.moveToInsertRow();
    }

    @Override
    public boolean next() throws SQLException {
        return rs.next();
    }

    @Override
    public boolean previous() throws SQLException {
        return rs.previous();
    }

    @Override
    public void refreshRow() throws SQLException {
        rs.refreshRow();
    }

    @Override
    public boolean relative(int intValue1) throws SQLException {
        return rs.relative(intValue1);
    }

    @Override
    public boolean rowDeleted() throws SQLException {
        return rs.rowDeleted();
    }

    @Override
    public boolean rowInserted() throws SQLException {
        return rs.rowInserted();
    }

    @Override
    public boolean rowUpdated() throws SQLException {
        return rs.rowUpdated();
    }

    @Override
    public void setFetchDirection(int intValue1) throws SQLException {
        rs.setFetchDirection(intValue1);
    }

    @Override
    public void setFetchSize(int intValue1) throws SQLException {
        rs.setFetchSize(intValue1);
    }

    @Override
    public void updateArray(String stringValue1, Array array2) throws SQLException {
        rs.updateArray(stringValue1, array2);
    }

    @Override
    public void updateArray(int intValue1, Array array2) throws SQLException {
        rs.updateArray(intValue1, array2);
    }

    @Override
    public void updateAsciiStream(String stringValue1, InputStream inputStream2, int intValue3) throws SQLException {
        rs.updateAsciiStream(stringValue1, inputStream2, intValue3);
    }

    @Override
    public void updateAsciiStream(String stringValue1, InputStream inputStream2, long longValue3) throws SQLException {
        rs.updateAsciiStream(stringValue1, inputStream2, longValue3);
    }

    @Override
    public void updateAsciiStream(String stringValue1, InputStream inputStream2) throws SQLException {
        rs.updateAsciiStream(stringValue1, inputStream2);
    }

    @Override
    public void updateAsciiStream(int intValue1, InputStream inputStream2, int intValue3) throws SQLException {
        rs.updateAsciiStream(intValue1, inputStream2, intValue3);
    }

    @Override
    public void updateAsciiStream(int intValue1, InputStream inputStream2, long longValue3) throws SQLException {
        rs.updateAsciiStream(intValue1, inputStream2, longValue3);
    }

    @Override
    public void updateAsciiStream(int intValue1, InputStream inputStream2) throws SQLException {
        rs.updateAsciiStream(intValue1, inputStream2);
    }

    @Override
    public void updateBigDecimal(String stringValue1, BigDecimal bigDecimal2) throws SQLException {
        rs.updateBigDecimal(stringValue1, bigDecimal2);
    }

    @Override
    public void updateBigDecimal(int intValue1, BigDecimal bigDecimal2) throws SQLException {
        rs.updateBigDecimal(intValue1, bigDecimal2);
    }

    @Override
    public void updateBinaryStream(String stringValue1, InputStream inputStream2, int intValue3) throws SQLException {
        rs.updateBinaryStream(stringValue1, inputStream2, intValue3);
    }

    @Override
    public void updateBinaryStream(String stringValue1, InputStream inputStream2, long longValue3) throws SQLException {
        rs.updateBinaryStream(stringValue1, inputStream2, longValue3);
    }

    @Override
    public void updateBinaryStream(String stringValue1, InputStream inputStream2) throws SQLException {
        rs.updateBinaryStream(stringValue1, inputStream2);
    }

    @Override
    public void updateBinaryStream(int intValue1, InputStream inputStream2, int intValue3) throws SQLException {
        rs.updateBinaryStream(intValue1, inputStream2, intValue3);
    }

    @Override
    public void updateBinaryStream(int intValue1, InputStream inputStream2, long longValue3) throws SQLException {
        rs.updateBinaryStream(intValue1, inputStream2, longValue3);
    }

    @Override
    public void updateBinaryStream(int intValue1, InputStream inputStream2) throws SQLException {
        rs.updateBinaryStream(intValue1, inputStream2);
    }

    @Override
    public void updateBlob(String stringValue1, InputStream inputStream2, long longValue3) throws SQLException {
        rs.updateBlob(stringValue1, inputStream2, longValue3);
    }

    @Override
    public void updateBlob(String stringValue1, InputStream inputStream2) throws SQLException {
        rs.updateBlob(stringValue1, inputStream2);
    }

    @Override
    public void updateBlob(String stringValue1, Blob blob2) throws SQLException {
        rs.updateBlob(stringValue1, blob2);
    }

    @Override
    public void updateBlob(int intValue1, InputStream inputStream2, long longValue3) throws SQLException {
        rs.updateBlob(intValue1, inputStream2, longValue3);
    }

    @Override
    public void updateBlob(int intValue1, InputStream inputStream2) throws SQLException {
        rs.updateBlob(intValue1, inputStream2);
    }

    @Override
    public void updateBlob(int intValue1, Blob blob2) throws SQLException {
        rs.updateBlob(intValue1, blob2);
    }

    @Override
    public void updateBoolean(String stringValue1, boolean booleanValue2) throws SQLException {
        rs.updateBoolean(stringValue1, booleanValue2);
    }

    @Override
    public void updateBoolean(int intValue1, boolean booleanValue2) throws SQLException {
        rs.updateBoolean(intValue1, booleanValue2);
    }

    @Override
    public void updateByte(String stringValue1, byte byteValue2) throws SQLException {
        rs.updateByte(stringValue1, byteValue2);
    }

    @Override
    public void updateByte(int intValue1, byte byteValue2) throws SQLException {
        rs.updateByte(intValue1, byteValue2);
    }

    @Override
    public void updateBytes(String stringValue1, byte[] bytes2) throws SQLException {
        rs.updateBytes(stringValue1, bytes2);
    }

    @Override
    public void updateBytes(int intValue1, byte[] bytes2) throws SQLException {
        rs.updateBytes(intValue1, bytes2);
    }

    @Override
    public void updateCharacterStream(String stringValue1, Reader reader2, int intValue3) throws SQLException {
        rs.updateCharacterStream(stringValue1, reader2, intValue3);
    }

    @Override
    public void updateCharacterStream(String stringValue1, Reader reader2, long longValue3) throws SQLException {
        rs.updateCharacterStream(stringValue1, reader2, longValue3);
    }

    @Override
    public void updateCharacterStream(String stringValue1, Reader reader2) throws SQLException {
        rs.updateCharacterStream(stringValue1, reader2);
    }

    @Override
    public void updateCharacterStream(int intValue1, Reader reader2, int intValue3) throws SQLException {
        rs.updateCharacterStream(intValue1, reader2, intValue3);
    }

    @Override
    public void updateCharacterStream(int intValue1, Reader reader2, long longValue3) throws SQLException {
        rs.updateCharacterStream(intValue1, reader2, longValue3);
    }

    @Override
    public void updateCharacterStream(int intValue1, Reader reader2) throws SQLException {
        rs.updateCharacterStream(intValue1, reader2);
    }

    @Override
    public void updateClob(String stringValue1, Reader reader2, long longValue3) throws SQLException {
        rs.updateClob(stringValue1, reader2, longValue3);
    }

    @Override
    public void updateClob(String stringValue1, Reader reader2) throws SQLException {
        rs.updateClob(stringValue1, reader2);
    }

    @Override
    public void updateClob(String stringValue1, Clob clob2) throws SQLException {
        rs.updateClob(stringValue1, clob2);
    }

    @Override
    public void updateClob(int intValue1, Reader reader2, long longValue3) throws SQLException {
        rs.updateClob(intValue1, reader2, longValue3);
    }

    @Override
    public void updateClob(int intValue1, Reader reader2) throws SQLException {
        rs.updateClob(intValue1, reader2);
    }

    @Override
    public void updateClob(int intValue1, Clob clob2) throws SQLException {
        rs.updateClob(intValue1, clob2);
    }

    @Override
    public void updateDate(String stringValue1, Date date2) throws SQLException {
        rs.updateDate(stringValue1, date2);
    }

    @Override
    public void updateDate(int intValue1, Date date2) throws SQLException {
        rs.updateDate(intValue1, date2);
    }

    @Override
    public void updateDouble(String stringValue1, double doubleValue2) throws SQLException {
        rs.updateDouble(stringValue1, doubleValue2);
    }

    @Override
    public void updateDouble(int intValue1, double doubleValue2) throws SQLException {
        rs.updateDouble(intValue1, doubleValue2);
    }

    @Override
    public void updateFloat(String stringValue1, float floatValue2) throws SQLException {
        rs.updateFloat(stringValue1, floatValue2);
    }

    @Override
    public void updateFloat(int intValue1, float floatValue2) throws SQLException {
        rs.updateFloat(intValue1, floatValue2);
    }

    @Override
    public void updateInt(String stringValue1, int intValue2) throws SQLException {
        rs.updateInt(stringValue1, intValue2);
    }

    @Override
    public void updateInt(int intValue1, int intValue2) throws SQLException {
        rs.updateInt(intValue1, intValue2);
    }

    @Override
    public void updateLong(String stringValue1, long longValue2) throws SQLException {
        rs.updateLong(stringValue1, longValue2);
    }

    @Override
    public void updateLong(int intValue1, long longValue2) throws SQLException {
        rs.updateLong(intValue1, longValue2);
    }

    @Override
    public void updateNCharacterStream(String stringValue1, Reader reader2, long longValue3) throws SQLException {
        rs.updateNCharacterStream(stringValue1, reader2, longValue3);
    }

    @Override
    public void updateNCharacterStream(String stringValue1, Reader reader2) throws SQLException {
        rs.updateNCharacterStream(stringValue1, reader2);
    }

    @Override
    public void updateNCharacterStream(int intValue1, Reader reader2, long longValue3) throws SQLException {
        rs.updateNCharacterStream(intValue1, reader2, longValue3);
    }

    @Override
    public void updateNCharacterStream(int intValue1, Reader reader2) throws SQLException {
        rs.updateNCharacterStream(intValue1, reader2);
    }

    @Override
    public void updateNClob(String stringValue1, Reader reader2, long longValue3) throws SQLException {
        rs.updateNClob(stringValue1, reader2, longValue3);
    }

    @Override
    public void updateNClob(String stringValue1, Reader reader2) throws SQLException {
        rs.updateNClob(stringValue1, reader2);
    }

    @Override
    public void updateNClob(String stringValue1, NClob nClob2) throws SQLException {
        rs.updateNClob(stringValue1, nClob2);
    }

    @Override
    public void updateNClob(int intValue1, Reader reader2, long longValue3) throws SQLException {
        rs.updateNClob(intValue1, reader2, longValue3);
    }

    @Override
    public void updateNClob(int intValue1, Reader reader2) throws SQLException {
        rs.updateNClob(intValue1, reader2);
    }

    @Override
    public void updateNClob(int intValue1, NClob nClob2) throws SQLException {
        rs.updateNClob(intValue1, nClob2);
    }

    @Override
    public void updateNString(String stringValue1, String stringValue2) throws SQLException {
        rs.updateNString(stringValue1, stringValue2);
    }

    @Override
    public void updateNString(int intValue1, String stringValue2) throws SQLException {
        rs.updateNString(intValue1, stringValue2);
    }

    @Override
    public void updateNull(String stringValue1) throws SQLException {
        rs.updateNull(stringValue1);
    }

    @Override
    public void updateNull(int intValue1) throws SQLException {
        rs.updateNull(intValue1);
    }

    @Override
    public void updateObject(String stringValue1, Object objectValue2, int intValue3) throws SQLException {
        rs.updateObject(stringValue1, objectValue2, intValue3);
    }

    @Override
    public void updateObject(String stringValue1, Object objectValue2) throws SQLException {
        rs.updateObject(stringValue1, objectValue2);
    }

    @Override
    public void updateObject(int intValue1, Object objectValue2, int intValue3) throws SQLException {
        rs.updateObject(intValue1, objectValue2, intValue3);
    }

    @Override
    public void updateObject(int intValue1, Object objectValue2) throws SQLException {
        rs.updateObject(intValue1, objectValue2);
    }

    @Override
    public void updateRef(String stringValue1, Ref ref2) throws SQLException {
        rs.updateRef(stringValue1, ref2);
    }

    @Override
    public void updateRef(int intValue1, Ref ref2) throws SQLException {
        rs.updateRef(intValue1, ref2);
    }

    @Override
    public void updateRow() throws SQLException {
        rs.updateRow();
    }

    @Override
    public void updateRowId(String stringValue1, RowId rowId2) throws SQLException {
        rs.updateRowId(stringValue1, rowId2);
    }

    @Override
    public void updateRowId(int intValue1, RowId rowId2) throws SQLException {
        rs.updateRowId(intValue1, rowId2);
    }

    @Override
    public void updateSQLXML(String stringValue1, SQLXML sQLXML2) throws SQLException {
        rs.updateSQLXML(stringValue1, sQLXML2);
    }

    @Override
    public void updateSQLXML(int intValue1, SQLXML sQLXML2) throws SQLException {
        rs.updateSQLXML(intValue1, sQLXML2);
    }

    @Override
    public void updateShort(String stringValue1, short shortValue2) throws SQLException {
        rs.updateShort(stringValue1, shortValue2);
    }

    @Override
    public void updateShort(int intValue1, short shortValue2) throws SQLException {
        rs.updateShort(intValue1, shortValue2);
    }

    @Override
    public void updateString(String stringValue1, String stringValue2) throws SQLException {
        rs.updateString(stringValue1, stringValue2);
    }

    @Override
    public void updateString(int intValue1, String stringValue2) throws SQLException {
        rs.updateString(intValue1, stringValue2);
    }

    @Override
    public void updateTime(String stringValue1, Time time2) throws SQLException {
        rs.updateTime(stringValue1, time2);
    }

    @Override
    public void updateTime(int intValue1, Time time2) throws SQLException {
        rs.updateTime(intValue1, time2);
    }

    @Override
    public void updateTimestamp(String stringValue1, Timestamp timestamp2) throws SQLException {
        rs.updateTimestamp(stringValue1, timestamp2);
    }

    @Override
    public void updateTimestamp(int intValue1, Timestamp timestamp2) throws SQLException {
        rs.updateTimestamp(intValue1, timestamp2);
    }

    @Override
    public boolean wasNull() throws SQLException {
        return rs.wasNull();
    }

}
