package kd.bos.algo;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.io.Serializable;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.util.StringIntMap;

/**
 * Meta data describes all columns infomation like types, aliases, etc.
 * <p>
 * Once RowMeta be created, it can not be changed.
 */
public final class RowMeta implements Serializable {
    /**
     * Indexes are built once in the constructor from this array, so replacing or reordering
     * entries in it later leaves the lookups pointing at old positions.
     */
    private static final long serialVersionUID = -3482884151225986183L;
    private final Field[] fields;
    private final StringIntMap nameIndexes;
    private final StringIntMap aliasIndexes;
    private final StringIntMap ignoreAliasIndexes;
    private int[] dataTypeOrdinals;

    /**
     * Construct a new RowMeta object with the fieldNames and dataTypes.
     *
     * @param fieldNames field names
     * @param dataTypes data types
     * @throws IllegalArgumentException if fieldNames.length &lt;&gt; dataTypes.length
     */
    public RowMeta(String[] fieldNames, DataType[] dataTypes) {
        this(createFields(fieldNames, dataTypes));
    }

    private static Field[] createFields(String[] fieldNames, DataType[] dataTypes) {
        Preconditions.checkArgument(fieldNames.length == dataTypes.length, "fieldNames length must equals to dataTypes,"
                + " but %d <> %d.", fieldNames.length, dataTypes.length);
        Field[] fields = new Field[fieldNames.length];
        for (int i = 0; i < fieldNames.length; i++) {
            fields[i] = new Field(fieldNames[i], dataTypes[i]);
        }
        return fields;
    }

    /**
     * Construct a new RowMeta with fields.
     *
     * @param fields -
     */
    public RowMeta(Field... fields) {
        this.fields = fields;
        this.nameIndexes = new StringIntMap(fields.length);
        this.aliasIndexes = new StringIntMap(fields.length);
        this.ignoreAliasIndexes = new StringIntMap(fields.length);

        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            String name = field.getName();
            String alias = field.getAlias();

            nameIndexes.put(name, i);
            // A field with a null alias is reachable only by its exact name, never by alias or
            // case-insensitive lookup.
            if (alias != null) {
                aliasIndexes.put(alias, i);
                ignoreAliasIndexes.put(alias.toUpperCase(), i);
            }
        }
    }

    /**
     * Returns field count.
     *
     * @return -
     */
    public int getFieldCount() {
        return fields.length;
    }

    /**
     * Returns all fields.
     *
     * @return -
     */
    public Field[] getFields() {
        return fields;
    }

    /**
     * Returns the field at the given index.
     *
     * @param index -
     * @return -
     */
    public Field getField(int index) {
        return fields[index];
    }

    /**
     * Returns a field by name or alias.
     *
     * @param nameOrAlias -
     * @return -
     */
    public Field getField(String nameOrAlias) {
        return getField(nameOrAlias, true);
    }

    /**
     * Returns a field by name or alias.
     *
     * @param nameOrAlias -
     * @return -
     */
    public Field getField(String nameOrAlias, boolean throwException) {
        int index = getFieldIndex(nameOrAlias, throwException);
        if (index > -1) {
            return fields[index];
        }
        return null;
    }

    /**
     *
     * Returns a index by field name or alias.
     *
     * @param nameOrAlias -
     * @return the field index
     * @throws AlgoException if not exist
     */
    public int getFieldIndex(String nameOrAlias) {
        return getFieldIndex(nameOrAlias, true);
    }

    /**
     *
     * @param nameOrAlias -
     * @param throwException throw {@link AlgoException} if the field does not exist
     * @return if not exist and not throwing, return -1
     */
    public int getFieldIndex(String nameOrAlias, boolean throwException) {
        // Lookup order is exact alias, then exact name, then upper-cased alias. Names and
        // case-insensitive hits are written back into aliasIndexes so a repeated key resolves on
        // the first probe. This means the map grows after construction.
        int index = aliasIndexes.get(nameOrAlias);
        if (index != -1) {
            return index;
        } else {
            index = nameIndexes.get(nameOrAlias);
            if (index != -1) {
                // cache the lookup under the requested key
                aliasIndexes.put(nameOrAlias, index);
                return index;
            }
        }

        // Only aliases are indexed case-insensitively. A name that differs from its alias only in
        // case is found here only through its alias.
        index = ignoreAliasIndexes.get(nameOrAlias.toUpperCase());
        if (index != -1) {
            aliasIndexes.put(nameOrAlias, index);
            return index;
        }

        if (throwException) {
            throw AlgoException.create("field %s not found.", nameOrAlias);
        }
        return -1;
    }

    /**
     * @param index -
     * @return -
     */
    public String getFieldName(int index) {
        return fields[index].getName();
    }

    public String getFieldAlias(int index) {
        return fields[index].getAlias();
    }

    public DataType getFieldDataType(int index) {
        return fields[index].getDataType();
    }

    /**
     *
     * @param row -
     * @return the map with alias as key and row data as the correspond value
     */
    public Map<String, Object> toMap(Row row) {
        Map<String, Object> map = new HashMap<>();
        toMap(row, map);
        return map;
    }

    /**
     * @param row -
     * @param map -
     */
    public void toMap(Row row, Map<String, Object> map) {
        // Values are converted to each field's declared type and keyed by alias. If two fields
        // share an alias, the later field's value replaces the earlier one.
        for (int i = 0; i < fields.length; i++) {
            Object value = row.get(i);
            value = DataType.convertValue(fields[i].getDataType(), value);
            map.put(fields[i].getAlias(), value);
        }
    }

    /**
     * Each requested field is copied, so changes to the result do not touch this meta. A missing
     * name throws AlgoException.
     */
    public Field[] getFields(String[] fieldNames) {
        Field[] newFields = new Field[fieldNames.length];
        for (int i = 0; i < newFields.length; i++) {
            newFields[i] = getField(fieldNames[i]).copy();
        }
        return newFields;
    }

    public static RowMeta fromResultSet(ResultSet rs) {
        try {
            ResultSetMetaData rsmd = rs.getMetaData();
            Field[] fields = new Field[rsmd.getColumnCount()];
            // JDBC column positions are 1-based while fields are 0-based, hence i + 1. The column
            // label is used so SQL "AS" aliases become the field name.
            for (int i = 0; i < fields.length; i++) {
                int sqlType = rsmd.getColumnType(i + 1);
                String name = rsmd.getColumnLabel(i + 1);
                fields[i] = new Field(name, DataType.fromSqlType(sqlType), true);
            }
            return new RowMeta(fields);
        } catch (SQLException e) {
            throw new AlgoException(e);
        }
    }

    @Override
    public String toString() {
        return String.format("RowMeta%s", Arrays.toString(fields));
    }

    public List<DataType> getTypes() {
        return Arrays.asList(fields).stream().map(Field::getDataType).collect(ImmutableList.toImmutableList());
    }

    /**
     * This returns aliases, not names, so callers expecting getFieldName values get the alias for
     * each field.
     */
    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = fields[i].getAlias();
        }
        return names;
    }

    public DataType[] getDataTypes() {
        DataType[] types = new DataType[fields.length];
        for (int i = 0; i < types.length; i++) {
            types[i] = fields[i].getDataType();
        }
        return types;
    }

    /**
     * Computed on first call and then shared. Callers must not modify the returned array, because
     * every later call returns the same instance.
     */
    public int[] getDataTypeOrdinals() {
        if (dataTypeOrdinals == null) {
            int[] ret = new int[fields.length];
            for (int i = 0; i < fields.length; i++) {
                ret[i] = fields[i].getDataType().ordinal;
            }
            dataTypeOrdinals = ret;
        }
        return dataTypeOrdinals;
    }

    public DataType getDataType(int index) {
        return fields[index].getDataType();
    }
}
