/*
 * Passes every ResultSet call straight to one wrapped object and adds only the extra step in
 * close. The wrapped reference sits in a package-visible field that UnionResultSet, in this
 * package, swaps as it moves from one result set to the next, so every forwarded call acts on
 * whichever result set is current at that moment. Nothing is cached or copied here: column reads,
 * cursor moves, updates, warnings and metadata all reflect the current delegate only.
 */
package kd.bos.xdb.merge;

import java.sql.ResultSet;
import java.sql.SQLException;

import kd.bos.db.tx.DelegateConnection;

/**
 * A result set that also closes the connection it was read from, if one is given.
 */
public class WrapCloseResultSet implements ResultSet {

    /**
     * Package-visible and not final because UnionResultSet replaces it when the current result set
     * runs out of rows; no method here keeps a copy, so each call sees the replacement at once.
     * The constructor does not check it, and a null here makes every later call fail with a
     * NullPointerException.
     */
    ResultSet rs;
    /**
     * May be null, as UnionResultSet passes it, and then close touches the result set alone.
     */
    private final DelegateConnection con;

    /**
     * Stores both arguments as given; it neither reads nor moves the cursor, so the wrapper starts
     * exactly where rs stood.
     */
    public WrapCloseResultSet(ResultSet rs, DelegateConnection con) throws SQLException {
        this.rs = rs;
        this.con = con;
    }

    /**
     * The isClosed check keeps a repeated close from reaching rs.close again, but con.close still
     * runs on every call. The finally block closes the connection even when rs.close throws; the
     * caller then sees that first exception, unless con.close throws too, whose exception replaces
     * it. Under UnionResultSet this closes just the part being read at the time, not the parts
     * already passed or still waiting.
     */
    @Override
    public void close() throws SQLException {
        try {
            if (!rs.isClosed()) {
                rs.close();
            }
        } finally {
            if (con != null) {
                con.close();
            }
        }
    }

    /**
     * Answers for the current delegate only and never looks at the connection, so it can report
     * true while con is still open.
     */
    @Override
    public boolean isClosed() throws SQLException {
        return rs.isClosed();
    }

    /**
     * Cursor moves such as this one, afterLast, beforeFirst, first, last, previous and relative go
     * to the current delegate and count rows within it alone, so under UnionResultSet they never
     * cross into another part. Result sets made by ExtXDB come from TYPE_FORWARD_ONLY statements,
     * and JDBC lets those refuse any move but next with an SQLException.
     */
    @Override
    public boolean absolute(int row) throws java.sql.SQLException {
        return rs.absolute(row);
    }

    @Override
    public void afterLast() throws java.sql.SQLException {
        // Places the cursor after the last row of the current delegate only; a following
        // UnionResultSet.next still calls rs.next, gets false and moves on to the next part in its
        // list.
        rs.afterLast();
    }

    @Override
    public void beforeFirst() throws java.sql.SQLException {
        // Rewinds only the current delegate; rows already read from earlier parts of a union are
        // not replayed, because UnionResultSet's iterator only moves forward.
        rs.beforeFirst();
    }

    @Override
    public void cancelRowUpdates() throws java.sql.SQLException {
        // This and the other row-editing calls, deleteRow, insertRow, updateRow, refreshRow,
        // moveToInsertRow and moveToCurrentRow, act on the delegate's own row; JDBC lets a
        // CONCUR_READ_ONLY result set, the kind ExtXDB opens, refuse them with an SQLException.
        rs.cancelRowUpdates();
    }

    @Override
    public void clearWarnings() throws java.sql.SQLException {
        // Clears the warning chain of the current delegate only; parts a UnionResultSet already
        // left or has not reached keep theirs.
        rs.clearWarnings();
    }

    @Override
    public void deleteRow() throws java.sql.SQLException {
        // The wrapper keeps no row state of its own, so rowDeleted afterwards answers from this
        // same delegate.
        rs.deleteRow();
    }

    @Override
    public int findColumn(java.lang.String columnLabel) throws java.sql.SQLException {
        // Resolves the label against the current delegate on every call; nothing is cached, so
        // after UnionResultSet switches parts the lookup runs against the new result set.
        return rs.findColumn(columnLabel);
    }

    @Override
    public boolean first() throws java.sql.SQLException {
        // Moves to the first row of the current delegate, not of the whole union.
        return rs.first();
    }

    @Override
    public java.sql.Array getArray(java.lang.String columnLabel) throws java.sql.SQLException {
        // Every column getter from here reads the row the current delegate stands on, by label or
        // by 1-based index as JDBC numbers columns, and any type conversion is the delegate
        // driver's own.
        return rs.getArray(columnLabel);
    }

    @Override
    public java.sql.Array getArray(int columnIndex) throws java.sql.SQLException {
        return rs.getArray(columnIndex);
    }

    @Override
    public java.io.InputStream getAsciiStream(java.lang.String columnLabel) throws java.sql.SQLException {
        // JDBC keeps a returned stream valid only until the next getter call or cursor move on its
        // result set, so it must be read fully before the wrapper is used again; a
        // UnionResultSet.next that switches parts moves that cursor too.
        return rs.getAsciiStream(columnLabel);
    }

    @Override
    public java.io.InputStream getAsciiStream(int columnIndex) throws java.sql.SQLException {
        return rs.getAsciiStream(columnIndex);
    }

    @Override
    public java.math.BigDecimal getBigDecimal(java.lang.String columnLabel, int scale) throws java.sql.SQLException {
        // This scale overload, like the int-index one below, is deprecated in the ResultSet
        // interface; it is passed through unchanged, so any rounding is the delegate driver's.
        return rs.getBigDecimal(columnLabel, scale);
    }

    @Override
    public java.math.BigDecimal getBigDecimal(java.lang.String columnLabel) throws java.sql.SQLException {
        return rs.getBigDecimal(columnLabel);
    }

    @Override
    public java.math.BigDecimal getBigDecimal(int columnIndex, int scale) throws java.sql.SQLException {
        return rs.getBigDecimal(columnIndex, scale);
    }

    @Override
    public java.math.BigDecimal getBigDecimal(int columnIndex) throws java.sql.SQLException {
        return rs.getBigDecimal(columnIndex);
    }

    @Override
    public java.io.InputStream getBinaryStream(java.lang.String columnLabel) throws java.sql.SQLException {
        // The same lifetime rule as for getAsciiStream holds for this stream.
        return rs.getBinaryStream(columnLabel);
    }

    @Override
    public java.io.InputStream getBinaryStream(int columnIndex) throws java.sql.SQLException {
        return rs.getBinaryStream(columnIndex);
    }

    @Override
    public java.sql.Blob getBlob(java.lang.String columnLabel) throws java.sql.SQLException {
        // JDBC keeps a Blob valid for the transaction it was made in, longer than a stream
        // getter's value.
        return rs.getBlob(columnLabel);
    }

    @Override
    public java.sql.Blob getBlob(int columnIndex) throws java.sql.SQLException {
        return rs.getBlob(columnIndex);
    }

    @Override
    public boolean getBoolean(java.lang.String columnLabel) throws java.sql.SQLException {
        // Like every primitive getter here, an SQL NULL comes back from the delegate as false or
        // zero, and only wasNull tells it apart from a stored value.
        return rs.getBoolean(columnLabel);
    }

    @Override
    public boolean getBoolean(int columnIndex) throws java.sql.SQLException {
        return rs.getBoolean(columnIndex);
    }

    @Override
    public byte getByte(java.lang.String columnLabel) throws java.sql.SQLException {
        return rs.getByte(columnLabel);
    }

    @Override
    public byte getByte(int columnIndex) throws java.sql.SQLException {
        return rs.getByte(columnIndex);
    }

    @Override
    public byte[] getBytes(java.lang.String columnLabel) throws java.sql.SQLException {
        return rs.getBytes(columnLabel);
    }

    @Override
    public byte[] getBytes(int columnIndex) throws java.sql.SQLException {
        return rs.getBytes(columnIndex);
    }

    @Override
    public java.io.Reader getCharacterStream(java.lang.String columnLabel) throws java.sql.SQLException {
        // The returned Reader follows the same lifetime rule as the stream getters.
        return rs.getCharacterStream(columnLabel);
    }

    @Override
    public java.io.Reader getCharacterStream(int columnIndex) throws java.sql.SQLException {
        return rs.getCharacterStream(columnIndex);
    }

    @Override
    public java.sql.Clob getClob(java.lang.String columnLabel) throws java.sql.SQLException {
        // A Clob, like a Blob, stays valid for the transaction it was made in.
        return rs.getClob(columnLabel);
    }

    @Override
    public java.sql.Clob getClob(int columnIndex) throws java.sql.SQLException {
        return rs.getClob(columnIndex);
    }

    @Override
    public int getConcurrency() throws java.sql.SQLException {
        // Reports the current delegate's mode; ExtXDB's statements ask for CONCUR_READ_ONLY, just
        // as getType reports the TYPE_FORWARD_ONLY they ask for.
        return rs.getConcurrency();
    }

    @Override
    public java.lang.String getCursorName() throws java.sql.SQLException {
        // Answers for the current delegate; under UnionResultSet the name can change once next
        // moves to another part, since ExtXDB.query prepares one statement per routed table.
        return rs.getCursorName();
    }

    @Override
    public java.sql.Date getDate(java.lang.String columnLabel, java.util.Calendar cal) throws java.sql.SQLException {
        // The Calendar overloads let the driver build the value in that calendar's time zone when
        // the column stores none; the wrapper adds nothing.
        return rs.getDate(columnLabel, cal);
    }

    @Override
    public java.sql.Date getDate(java.lang.String columnLabel) throws java.sql.SQLException {
        return rs.getDate(columnLabel);
    }

    @Override
    public java.sql.Date getDate(int columnIndex, java.util.Calendar cal) throws java.sql.SQLException {
        return rs.getDate(columnIndex, cal);
    }

    @Override
    public java.sql.Date getDate(int columnIndex) throws java.sql.SQLException {
        return rs.getDate(columnIndex);
    }

    @Override
    public double getDouble(java.lang.String columnLabel) throws java.sql.SQLException {
        return rs.getDouble(columnLabel);
    }

    @Override
    public double getDouble(int columnIndex) throws java.sql.SQLException {
        return rs.getDouble(columnIndex);
    }

    @Override
    public int getFetchDirection() throws java.sql.SQLException {
        // Fetch direction and size are hints held per result set; the wrapper keeps none of its
        // own.
        return rs.getFetchDirection();
    }

    @Override
    public int getFetchSize() throws java.sql.SQLException {
        // ExtXDB sets the statement fetch size from XDBConfig, so this reports what the current
        // delegate took from it unless changed since.
        return rs.getFetchSize();
    }

    @Override
    public float getFloat(java.lang.String columnLabel) throws java.sql.SQLException {
        return rs.getFloat(columnLabel);
    }

    @Override
    public float getFloat(int columnIndex) throws java.sql.SQLException {
        return rs.getFloat(columnIndex);
    }

    @Override
    public int getHoldability() throws java.sql.SQLException {
        // Reports the current delegate's holdability; nothing here changes it when a union moves
        // on.
        return rs.getHoldability();
    }

    @Override
    public int getInt(java.lang.String columnLabel) throws java.sql.SQLException {
        return rs.getInt(columnLabel);
    }

    @Override
    public int getInt(int columnIndex) throws java.sql.SQLException {
        return rs.getInt(columnIndex);
    }

    @Override
    public long getLong(java.lang.String columnLabel) throws java.sql.SQLException {
        return rs.getLong(columnLabel);
    }

    @Override
    public long getLong(int columnIndex) throws java.sql.SQLException {
        return rs.getLong(columnIndex);
    }

    @Override
    public java.sql.ResultSetMetaData getMetaData() throws java.sql.SQLException {
        // Metadata comes from whichever union part is being read, which stands for the others only
        // because UnionResultSet's parts share their columns.
        return rs.getMetaData();
    }

    @Override
    public java.io.Reader getNCharacterStream(java.lang.String columnLabel) throws java.sql.SQLException {
        // Same stream lifetime rule as the other stream and reader getters.
        return rs.getNCharacterStream(columnLabel);
    }

    @Override
    public java.io.Reader getNCharacterStream(int columnIndex) throws java.sql.SQLException {
        return rs.getNCharacterStream(columnIndex);
    }

    @Override
    public java.sql.NClob getNClob(java.lang.String columnLabel) throws java.sql.SQLException {
        // Valid, like a Clob, for the transaction it was made in.
        return rs.getNClob(columnLabel);
    }

    @Override
    public java.sql.NClob getNClob(int columnIndex) throws java.sql.SQLException {
        return rs.getNClob(columnIndex);
    }

    @Override
    public java.lang.String getNString(java.lang.String columnLabel) throws java.sql.SQLException {
        return rs.getNString(columnLabel);
    }

    @Override
    public java.lang.String getNString(int columnIndex) throws java.sql.SQLException {
        return rs.getNString(columnIndex);
    }

    @Override
    public <T> T getObject(java.lang.String columnLabel, java.lang.Class<T> type) throws java.sql.SQLException {
        // The type-converting overloads rely on the delegate's driver; JDBC lets a driver throw
        // SQLFeatureNotSupportedException for them, and the wrapper passes that on.
        return rs.getObject(columnLabel, type);
    }

    @Override
    public java.lang.Object getObject(java.lang.String columnLabel, java.util.Map<java.lang.String, java.lang.Class<?>> map) throws java.sql.SQLException {
        // The map chooses Java classes for user-defined SQL types, and the delegate applies it.
        return rs.getObject(columnLabel, map);
    }

    @Override
    public java.lang.Object getObject(java.lang.String columnLabel) throws java.sql.SQLException {
        return rs.getObject(columnLabel);
    }

    @Override
    public <T> T getObject(int columnIndex, java.lang.Class<T> type) throws java.sql.SQLException {
        return rs.getObject(columnIndex, type);
    }

    @Override
    public java.lang.Object getObject(int columnIndex, java.util.Map<java.lang.String, java.lang.Class<?>> map) throws java.sql.SQLException {
        return rs.getObject(columnIndex, map);
    }

    @Override
    public java.lang.Object getObject(int columnIndex) throws java.sql.SQLException {
        return rs.getObject(columnIndex);
    }

    @Override
    public java.sql.Ref getRef(java.lang.String columnLabel) throws java.sql.SQLException {
        return rs.getRef(columnLabel);
    }

    @Override
    public java.sql.Ref getRef(int columnIndex) throws java.sql.SQLException {
        return rs.getRef(columnIndex);
    }

    @Override
    public int getRow() throws java.sql.SQLException {
        // Row numbers come from the current delegate, so under UnionResultSet they restart with
        // each part rather than running on across the union. Example: with parts of 3 and 2 rows,
        // the fourth row read reports 1. JDBC makes getRow optional on forward-only result sets.
        return rs.getRow();
    }

    @Override
    public java.sql.RowId getRowId(java.lang.String columnLabel) throws java.sql.SQLException {
        return rs.getRowId(columnLabel);
    }

    @Override
    public java.sql.RowId getRowId(int columnIndex) throws java.sql.SQLException {
        return rs.getRowId(columnIndex);
    }

    @Override
    public java.sql.SQLXML getSQLXML(java.lang.String columnLabel) throws java.sql.SQLException {
        return rs.getSQLXML(columnLabel);
    }

    @Override
    public java.sql.SQLXML getSQLXML(int columnIndex) throws java.sql.SQLException {
        return rs.getSQLXML(columnIndex);
    }

    @Override
    public short getShort(java.lang.String columnLabel) throws java.sql.SQLException {
        return rs.getShort(columnLabel);
    }

    @Override
    public short getShort(int columnIndex) throws java.sql.SQLException {
        return rs.getShort(columnIndex);
    }

    @Override
    public java.sql.Statement getStatement() throws java.sql.SQLException {
        // Returns the statement that made the current delegate, not a wrapper, so under
        // UnionResultSet it changes as parts change; per JDBC, closing it also closes that
        // delegate.
        return rs.getStatement();
    }

    @Override
    public java.lang.String getString(java.lang.String columnLabel) throws java.sql.SQLException {
        return rs.getString(columnLabel);
    }

    @Override
    public java.lang.String getString(int columnIndex) throws java.sql.SQLException {
        return rs.getString(columnIndex);
    }

    @Override
    public java.sql.Time getTime(java.lang.String columnLabel, java.util.Calendar cal) throws java.sql.SQLException {
        return rs.getTime(columnLabel, cal);
    }

    @Override
    public java.sql.Time getTime(java.lang.String columnLabel) throws java.sql.SQLException {
        return rs.getTime(columnLabel);
    }

    @Override
    public java.sql.Time getTime(int columnIndex, java.util.Calendar cal) throws java.sql.SQLException {
        return rs.getTime(columnIndex, cal);
    }

    @Override
    public java.sql.Time getTime(int columnIndex) throws java.sql.SQLException {
        return rs.getTime(columnIndex);
    }

    @Override
    public java.sql.Timestamp getTimestamp(java.lang.String columnLabel, java.util.Calendar cal) throws java.sql.SQLException {
        // Timestamps, like dates and times, get their zone from the Calendar only when one is
        // given.
        return rs.getTimestamp(columnLabel, cal);
    }

    @Override
    public java.sql.Timestamp getTimestamp(java.lang.String columnLabel) throws java.sql.SQLException {
        return rs.getTimestamp(columnLabel);
    }

    @Override
    public java.sql.Timestamp getTimestamp(int columnIndex, java.util.Calendar cal) throws java.sql.SQLException {
        return rs.getTimestamp(columnIndex, cal);
    }

    @Override
    public java.sql.Timestamp getTimestamp(int columnIndex) throws java.sql.SQLException {
        return rs.getTimestamp(columnIndex);
    }

    @Override
    public int getType() throws java.sql.SQLException {
        // Reports the current delegate's type, which for ExtXDB's statements is the
        // TYPE_FORWARD_ONLY they request.
        return rs.getType();
    }

    @Override
    public java.net.URL getURL(java.lang.String columnLabel) throws java.sql.SQLException {
        // JDBC has the delegate throw an SQLException when the value is not a well-formed URL.
        return rs.getURL(columnLabel);
    }

    @Override
    public java.net.URL getURL(int columnIndex) throws java.sql.SQLException {
        return rs.getURL(columnIndex);
    }

    @Override
    public java.io.InputStream getUnicodeStream(java.lang.String columnLabel) throws java.sql.SQLException {
        // Deprecated in the ResultSet interface, and bound by the same stream lifetime rule.
        return rs.getUnicodeStream(columnLabel);
    }

    @Override
    public java.io.InputStream getUnicodeStream(int columnIndex) throws java.sql.SQLException {
        return rs.getUnicodeStream(columnIndex);
    }

    @Override
    public java.sql.SQLWarning getWarnings() throws java.sql.SQLException {
        // Returns the current delegate's warning chain; warnings raised on other parts of a union
        // are not merged in.
        return rs.getWarnings();
    }

    @Override
    public void insertRow() throws java.sql.SQLException {
        // Inserts the insert row through the delegate; it needs moveToInsertRow first, on that
        // same delegate.
        rs.insertRow();
    }

    @Override
    public boolean isAfterLast() throws java.sql.SQLException {
        // Position checks answer for the current delegate: isAfterLast turns true only once the
        // part being read is drained, while isBeforeFirst and isFirst can hold again at the start
        // of each union part.
        return rs.isAfterLast();
    }

    @Override
    public boolean isBeforeFirst() throws java.sql.SQLException {
        return rs.isBeforeFirst();
    }

    @Override
    public boolean isFirst() throws java.sql.SQLException {
        return rs.isFirst();
    }

    @Override
    public boolean isLast() throws java.sql.SQLException {
        // JDBC makes isLast optional on forward-only result sets; here it sees only the current
        // part, so it can answer true on a part's last row while later parts still hold rows.
        return rs.isLast();
    }

    @Override
    public boolean isWrapperFor(java.lang.Class<?> iface) throws java.sql.SQLException {
        // Asked of the delegate alone, so isWrapperFor(WrapCloseResultSet.class) answers from the
        // wrapped object rather than from this wrapper.
        return rs.isWrapperFor(iface);
    }

    @Override
    public boolean last() throws java.sql.SQLException {
        // Moves to the last row of the current delegate, not of the union.
        return rs.last();
    }

    @Override
    public void moveToCurrentRow() throws java.sql.SQLException {
        rs.moveToCurrentRow();
    }

    @Override
    public void moveToInsertRow() throws java.sql.SQLException {
        rs.moveToInsertRow();
    }

    @Override
    public boolean next() throws java.sql.SQLException {
        // Plain delegation that stops at the end of the current delegate; UnionResultSet overrides
        // it to go on into the next part.
        return rs.next();
    }

    @Override
    public boolean previous() throws java.sql.SQLException {
        // Moving back, like every cursor move but next, is open to refusal on forward-only
        // delegates.
        return rs.previous();
    }

    @Override
    public void refreshRow() throws java.sql.SQLException {
        rs.refreshRow();
    }

    @Override
    public boolean relative(int rows) throws java.sql.SQLException {
        // A negative count moves back; a positive one counts rows within the current delegate
        // only, so it cannot reach rows of a later union part.
        return rs.relative(rows);
    }

    @Override
    public boolean rowDeleted() throws java.sql.SQLException {
        // This, rowInserted and rowUpdated depend on whether the delegate's driver detects such
        // changes, and report on its current row only.
        return rs.rowDeleted();
    }

    @Override
    public boolean rowInserted() throws java.sql.SQLException {
        return rs.rowInserted();
    }

    @Override
    public boolean rowUpdated() throws java.sql.SQLException {
        return rs.rowUpdated();
    }

    @Override
    public void setFetchDirection(int direction) throws java.sql.SQLException {
        // Only a hint to the delegate's driver; JDBC lets a forward-only result set throw for any
        // direction but FETCH_FORWARD.
        rs.setFetchDirection(direction);
    }

    @Override
    public void setFetchSize(int rows) throws java.sql.SQLException {
        // Changes the hint for the current delegate only; later union parts keep the size ExtXDB
        // set on their own statements.
        rs.setFetchSize(rows);
    }

    @Override
    public <T> T unwrap(java.lang.Class<T> iface) throws java.sql.SQLException {
        // Hands back an object from the delegate and never this wrapper, so code that closes the
        // unwrapped result set skips this close and leaves con open.
        return rs.unwrap(iface);
    }

    @Override
    public void updateArray(java.lang.String columnLabel, java.sql.Array x) throws java.sql.SQLException {
        // Each update method from here changes only the current or insert row held by the
        // delegate; the database sees the change when updateRow or insertRow follows.
        rs.updateArray(columnLabel, x);
    }

    @Override
    public void updateArray(int columnIndex, java.sql.Array x) throws java.sql.SQLException {
        rs.updateArray(columnIndex, x);
    }

    @Override
    public void updateAsciiStream(java.lang.String columnLabel, java.io.InputStream x, int length) throws java.sql.SQLException {
        // The int and long length overloads and the one with no length all pass through unchanged;
        // the last has the driver read to end-of-stream.
        rs.updateAsciiStream(columnLabel, x, length);
    }

    @Override
    public void updateAsciiStream(java.lang.String columnLabel, java.io.InputStream x, long length) throws java.sql.SQLException {
        rs.updateAsciiStream(columnLabel, x, length);
    }

    @Override
    public void updateAsciiStream(java.lang.String columnLabel, java.io.InputStream x) throws java.sql.SQLException {
        rs.updateAsciiStream(columnLabel, x);
    }

    @Override
    public void updateAsciiStream(int columnIndex, java.io.InputStream x, int length) throws java.sql.SQLException {
        rs.updateAsciiStream(columnIndex, x, length);
    }

    @Override
    public void updateAsciiStream(int columnIndex, java.io.InputStream x, long length) throws java.sql.SQLException {
        rs.updateAsciiStream(columnIndex, x, length);
    }

    @Override
    public void updateAsciiStream(int columnIndex, java.io.InputStream x) throws java.sql.SQLException {
        rs.updateAsciiStream(columnIndex, x);
    }

    @Override
    public void updateBigDecimal(java.lang.String columnLabel, java.math.BigDecimal x) throws java.sql.SQLException {
        rs.updateBigDecimal(columnLabel, x);
    }

    @Override
    public void updateBigDecimal(int columnIndex, java.math.BigDecimal x) throws java.sql.SQLException {
        rs.updateBigDecimal(columnIndex, x);
    }

    @Override
    public void updateBinaryStream(java.lang.String columnLabel, java.io.InputStream x, int length) throws java.sql.SQLException {
        rs.updateBinaryStream(columnLabel, x, length);
    }

    @Override
    public void updateBinaryStream(java.lang.String columnLabel, java.io.InputStream x, long length) throws java.sql.SQLException {
        rs.updateBinaryStream(columnLabel, x, length);
    }

    @Override
    public void updateBinaryStream(java.lang.String columnLabel, java.io.InputStream x) throws java.sql.SQLException {
        rs.updateBinaryStream(columnLabel, x);
    }

    @Override
    public void updateBinaryStream(int columnIndex, java.io.InputStream x, int length) throws java.sql.SQLException {
        rs.updateBinaryStream(columnIndex, x, length);
    }

    @Override
    public void updateBinaryStream(int columnIndex, java.io.InputStream x, long length) throws java.sql.SQLException {
        rs.updateBinaryStream(columnIndex, x, length);
    }

    @Override
    public void updateBinaryStream(int columnIndex, java.io.InputStream x) throws java.sql.SQLException {
        rs.updateBinaryStream(columnIndex, x);
    }

    @Override
    public void updateBlob(java.lang.String columnLabel, java.io.InputStream inputStream, long length) throws java.sql.SQLException {
        // The length forms read that many bytes from the caller's stream, and the others read it
        // to end-of-stream, as JDBC describes.
        rs.updateBlob(columnLabel, inputStream, length);
    }

    @Override
    public void updateBlob(java.lang.String columnLabel, java.io.InputStream inputStream) throws java.sql.SQLException {
        rs.updateBlob(columnLabel, inputStream);
    }

    @Override
    public void updateBlob(java.lang.String columnLabel, java.sql.Blob x) throws java.sql.SQLException {
        rs.updateBlob(columnLabel, x);
    }

    @Override
    public void updateBlob(int columnIndex, java.io.InputStream inputStream, long length) throws java.sql.SQLException {
        rs.updateBlob(columnIndex, inputStream, length);
    }

    @Override
    public void updateBlob(int columnIndex, java.io.InputStream inputStream) throws java.sql.SQLException {
        rs.updateBlob(columnIndex, inputStream);
    }

    @Override
    public void updateBlob(int columnIndex, java.sql.Blob x) throws java.sql.SQLException {
        rs.updateBlob(columnIndex, x);
    }

    @Override
    public void updateBoolean(java.lang.String columnLabel, boolean x) throws java.sql.SQLException {
        rs.updateBoolean(columnLabel, x);
    }

    @Override
    public void updateBoolean(int columnIndex, boolean x) throws java.sql.SQLException {
        rs.updateBoolean(columnIndex, x);
    }

    @Override
    public void updateByte(java.lang.String columnLabel, byte x) throws java.sql.SQLException {
        rs.updateByte(columnLabel, x);
    }

    @Override
    public void updateByte(int columnIndex, byte x) throws java.sql.SQLException {
        rs.updateByte(columnIndex, x);
    }

    @Override
    public void updateBytes(java.lang.String columnLabel, byte[] x) throws java.sql.SQLException {
        rs.updateBytes(columnLabel, x);
    }

    @Override
    public void updateBytes(int columnIndex, byte[] x) throws java.sql.SQLException {
        rs.updateBytes(columnIndex, x);
    }

    @Override
    public void updateCharacterStream(java.lang.String columnLabel, java.io.Reader reader, int length) throws java.sql.SQLException {
        // The Reader forms count length in characters, not bytes.
        rs.updateCharacterStream(columnLabel, reader, length);
    }

    @Override
    public void updateCharacterStream(java.lang.String columnLabel, java.io.Reader reader, long length) throws java.sql.SQLException {
        rs.updateCharacterStream(columnLabel, reader, length);
    }

    @Override
    public void updateCharacterStream(java.lang.String columnLabel, java.io.Reader reader) throws java.sql.SQLException {
        rs.updateCharacterStream(columnLabel, reader);
    }

    @Override
    public void updateCharacterStream(int columnIndex, java.io.Reader x, int length) throws java.sql.SQLException {
        rs.updateCharacterStream(columnIndex, x, length);
    }

    @Override
    public void updateCharacterStream(int columnIndex, java.io.Reader x, long length) throws java.sql.SQLException {
        rs.updateCharacterStream(columnIndex, x, length);
    }

    @Override
    public void updateCharacterStream(int columnIndex, java.io.Reader x) throws java.sql.SQLException {
        rs.updateCharacterStream(columnIndex, x);
    }

    @Override
    public void updateClob(java.lang.String columnLabel, java.io.Reader reader, long length) throws java.sql.SQLException {
        rs.updateClob(columnLabel, reader, length);
    }

    @Override
    public void updateClob(java.lang.String columnLabel, java.io.Reader reader) throws java.sql.SQLException {
        rs.updateClob(columnLabel, reader);
    }

    @Override
    public void updateClob(java.lang.String columnLabel, java.sql.Clob x) throws java.sql.SQLException {
        rs.updateClob(columnLabel, x);
    }

    @Override
    public void updateClob(int columnIndex, java.io.Reader reader, long length) throws java.sql.SQLException {
        rs.updateClob(columnIndex, reader, length);
    }

    @Override
    public void updateClob(int columnIndex, java.io.Reader reader) throws java.sql.SQLException {
        rs.updateClob(columnIndex, reader);
    }

    @Override
    public void updateClob(int columnIndex, java.sql.Clob x) throws java.sql.SQLException {
        rs.updateClob(columnIndex, x);
    }

    @Override
    public void updateDate(java.lang.String columnLabel, java.sql.Date x) throws java.sql.SQLException {
        rs.updateDate(columnLabel, x);
    }

    @Override
    public void updateDate(int columnIndex, java.sql.Date x) throws java.sql.SQLException {
        rs.updateDate(columnIndex, x);
    }

    @Override
    public void updateDouble(java.lang.String columnLabel, double x) throws java.sql.SQLException {
        rs.updateDouble(columnLabel, x);
    }

    @Override
    public void updateDouble(int columnIndex, double x) throws java.sql.SQLException {
        rs.updateDouble(columnIndex, x);
    }

    @Override
    public void updateFloat(java.lang.String columnLabel, float x) throws java.sql.SQLException {
        rs.updateFloat(columnLabel, x);
    }

    @Override
    public void updateFloat(int columnIndex, float x) throws java.sql.SQLException {
        rs.updateFloat(columnIndex, x);
    }

    @Override
    public void updateInt(java.lang.String columnLabel, int x) throws java.sql.SQLException {
        rs.updateInt(columnLabel, x);
    }

    @Override
    public void updateInt(int columnIndex, int x) throws java.sql.SQLException {
        rs.updateInt(columnIndex, x);
    }

    @Override
    public void updateLong(java.lang.String columnLabel, long x) throws java.sql.SQLException {
        rs.updateLong(columnLabel, x);
    }

    @Override
    public void updateLong(int columnIndex, long x) throws java.sql.SQLException {
        rs.updateLong(columnIndex, x);
    }

    @Override
    public void updateNCharacterStream(java.lang.String columnLabel, java.io.Reader reader, long length) throws java.sql.SQLException {
        rs.updateNCharacterStream(columnLabel, reader, length);
    }

    @Override
    public void updateNCharacterStream(java.lang.String columnLabel, java.io.Reader reader) throws java.sql.SQLException {
        rs.updateNCharacterStream(columnLabel, reader);
    }

    @Override
    public void updateNCharacterStream(int columnIndex, java.io.Reader x, long length) throws java.sql.SQLException {
        rs.updateNCharacterStream(columnIndex, x, length);
    }

    @Override
    public void updateNCharacterStream(int columnIndex, java.io.Reader x) throws java.sql.SQLException {
        rs.updateNCharacterStream(columnIndex, x);
    }

    @Override
    public void updateNClob(java.lang.String columnLabel, java.io.Reader reader, long length) throws java.sql.SQLException {
        rs.updateNClob(columnLabel, reader, length);
    }

    @Override
    public void updateNClob(java.lang.String columnLabel, java.io.Reader reader) throws java.sql.SQLException {
        rs.updateNClob(columnLabel, reader);
    }

    @Override
    public void updateNClob(java.lang.String columnLabel, java.sql.NClob nClob) throws java.sql.SQLException {
        rs.updateNClob(columnLabel, nClob);
    }

    @Override
    public void updateNClob(int columnIndex, java.io.Reader reader, long length) throws java.sql.SQLException {
        rs.updateNClob(columnIndex, reader, length);
    }

    @Override
    public void updateNClob(int columnIndex, java.io.Reader reader) throws java.sql.SQLException {
        rs.updateNClob(columnIndex, reader);
    }

    @Override
    public void updateNClob(int columnIndex, java.sql.NClob nClob) throws java.sql.SQLException {
        rs.updateNClob(columnIndex, nClob);
    }

    @Override
    public void updateNString(java.lang.String columnLabel, java.lang.String nString) throws java.sql.SQLException {
        rs.updateNString(columnLabel, nString);
    }

    @Override
    public void updateNString(int columnIndex, java.lang.String nString) throws java.sql.SQLException {
        rs.updateNString(columnIndex, nString);
    }

    @Override
    public void updateNull(java.lang.String columnLabel) throws java.sql.SQLException {
        // Sets the column to SQL NULL in the delegate's row.
        rs.updateNull(columnLabel);
    }

    @Override
    public void updateNull(int columnIndex) throws java.sql.SQLException {
        rs.updateNull(columnIndex);
    }

    @Override
    public void updateObject(java.lang.String columnLabel, java.lang.Object x, int scaleOrLength) throws java.sql.SQLException {
        // scaleOrLength is a decimal scale for numeric values or a length for stream and reader
        // values, and JDBC ignores it for other types.
        rs.updateObject(columnLabel, x, scaleOrLength);
    }

    @Override
    public void updateObject(java.lang.String columnLabel, java.lang.Object x) throws java.sql.SQLException {
        rs.updateObject(columnLabel, x);
    }

    @Override
    public void updateObject(int columnIndex, java.lang.Object x, int scaleOrLength) throws java.sql.SQLException {
        rs.updateObject(columnIndex, x, scaleOrLength);
    }

    @Override
    public void updateObject(int columnIndex, java.lang.Object x) throws java.sql.SQLException {
        rs.updateObject(columnIndex, x);
    }

    @Override
    public void updateRef(java.lang.String columnLabel, java.sql.Ref x) throws java.sql.SQLException {
        rs.updateRef(columnLabel, x);
    }

    @Override
    public void updateRef(int columnIndex, java.sql.Ref x) throws java.sql.SQLException {
        rs.updateRef(columnIndex, x);
    }

    @Override
    public void updateRow() throws java.sql.SQLException {
        // Writes the pending changes of the current row through the delegate; on ExtXDB's
        // CONCUR_READ_ONLY result sets JDBC lets this and every update method above end in an
        // SQLException.
        rs.updateRow();
    }

    @Override
    public void updateRowId(java.lang.String columnLabel, java.sql.RowId x) throws java.sql.SQLException {
        rs.updateRowId(columnLabel, x);
    }

    @Override
    public void updateRowId(int columnIndex, java.sql.RowId x) throws java.sql.SQLException {
        rs.updateRowId(columnIndex, x);
    }

    @Override
    public void updateSQLXML(java.lang.String columnLabel, java.sql.SQLXML xmlObject) throws java.sql.SQLException {
        rs.updateSQLXML(columnLabel, xmlObject);
    }

    @Override
    public void updateSQLXML(int columnIndex, java.sql.SQLXML xmlObject) throws java.sql.SQLException {
        rs.updateSQLXML(columnIndex, xmlObject);
    }

    @Override
    public void updateShort(java.lang.String columnLabel, short x) throws java.sql.SQLException {
        rs.updateShort(columnLabel, x);
    }

    @Override
    public void updateShort(int columnIndex, short x) throws java.sql.SQLException {
        rs.updateShort(columnIndex, x);
    }

    @Override
    public void updateString(java.lang.String columnLabel, java.lang.String x) throws java.sql.SQLException {
        rs.updateString(columnLabel, x);
    }

    @Override
    public void updateString(int columnIndex, java.lang.String x) throws java.sql.SQLException {
        rs.updateString(columnIndex, x);
    }

    @Override
    public void updateTime(java.lang.String columnLabel, java.sql.Time x) throws java.sql.SQLException {
        rs.updateTime(columnLabel, x);
    }

    @Override
    public void updateTime(int columnIndex, java.sql.Time x) throws java.sql.SQLException {
        rs.updateTime(columnIndex, x);
    }

    @Override
    public void updateTimestamp(java.lang.String columnLabel, java.sql.Timestamp x) throws java.sql.SQLException {
        rs.updateTimestamp(columnLabel, x);
    }

    @Override
    public void updateTimestamp(int columnIndex, java.sql.Timestamp x) throws java.sql.SQLException {
        rs.updateTimestamp(columnIndex, x);
    }

    @Override
    public boolean wasNull() throws java.sql.SQLException {
        // Tells whether the last value read from the current delegate was SQL NULL; because
        // getters and this call share rs, the answer matches the last getter unless UnionResultSet
        // switched parts in between, after which it refers to a part where no column has been
        // read.
        return rs.wasNull();
    }

}
