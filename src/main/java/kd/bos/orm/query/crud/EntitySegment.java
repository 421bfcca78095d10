/*
 * Collects one row's fields and values for one table, then renders that row as an INSERT, an
 * UPDATE, a key-only UPDATE or a DELETE with positional parameters. The order in which fields are
 * added fixes both the column order and the parameter order. pkIndex records which field is the
 * primary key. The three key-based generators read it, so the key has to be added with pk=true
 * before any of them is called. For locale rows, the foreign key field name lets a delete fall
 * back to the parent key.
 */
package kd.bos.orm.query.crud;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.SqlObject;
import kd.bos.db.SqlParameter;

/**
 * 一个实体对象在一张表（主表、分组扩展表或多语言表）中的一行：表名、字段及其值。
 */
public class EntitySegment {
    private String tableName;
    private boolean mainEntity;
    private int level;
    private boolean locale;
    private EntityOperation operation;
    private EntitySegment dependSegment;
    private String localeFKFieldName;
    private List<String> fieldNames = new ArrayList<String>();
    private List<SqlParameter> values = new ArrayList<SqlParameter>();
    /**
     * -1 means no field was marked as the key; the update, key-update and delete generators index
     * values with it.
     */
    private int pkIndex = -1;

    public EntitySegment(String tableName, boolean mainEntity, int level, boolean locale, EntityOperation operation) {
        this.tableName = tableName;
        this.mainEntity = mainEntity;
        this.level = level;
        this.locale = locale;
        this.operation = operation;
    }

    public void addField(String fieldName, Object value) {
        addField(fieldName, value, false);
    }

    /**
     * A field named twice keeps its first value.
     */
    public void addField(String fieldName, Object value, boolean pk) {
        // Matching is case-insensitive, so "FID" and "fid" are one field; a later pk=true call
        // still moves pkIndex onto the existing entry, while its first value is kept.
        int index = indexOf(fieldName);
        if (index == -1) {
            index = fieldNames.size();
            fieldNames.add(fieldName);
            // Values that are already SqlParameter are stored as they are; any other value, null
            // included, is wrapped.
            values.add(value instanceof SqlParameter ? (SqlParameter) value : new SqlParameter(value));
        }
        if (pk) {
            pkIndex = index;
        }
    }

    private int indexOf(String fieldName) {
        for (int i = 0; i < fieldNames.size(); i++) {
            if (fieldNames.get(i).equalsIgnoreCase(fieldName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * True when no field was marked as the key or when the key's value is null.
     */
    private boolean isPKNull() {
        return pkIndex == -1 || values.get(pkIndex).getValue() == null;
    }

    public SqlObject genInsertSql() {
        StringBuilder fields = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        // Columns and marks are built in the same pass, so the i-th '?' binds the i-th value:
        // fields a,b give "(a,b) VALUES (?,?)".
        for (int i = 0; i < fieldNames.size(); i++) {
            if (i > 0) {
                fields.append(',');
                marks.append(',');
            }
            fields.append(fieldNames.get(i));
            marks.append('?');
        }
        return new SqlObject("INSERT INTO " + tableName + " (" + fields + ") VALUES (" + marks + ")",
                values.toArray(new SqlParameter[values.size()]));
    }

    /**
     * Null when there is nothing but the primary key to set.
     */
    public SqlObject genUpdateSql() {
        StringBuilder sets = new StringBuilder();
        List<SqlParameter> params = new ArrayList<SqlParameter>();
        for (int i = 0; i < fieldNames.size(); i++) {
            // The key is left out of SET and added last so that it binds the WHERE: fields id
            // (pk), name, qty give "SET name=?,qty=? WHERE id=?" with parameters name, qty, id.
            if (i == pkIndex) {
                continue;
            }
            if (params.size() > 0) {
                sets.append(',');
            }
            sets.append(fieldNames.get(i)).append("=?");
            params.add(values.get(i));
        }
        if (params.isEmpty()) {
            return null;
        }
        // Reached only when at least one non-key field exists, so the WHERE always has exactly one
        // parameter after the SET values.
        params.add(values.get(pkIndex));
        return new SqlObject("UPDATE " + tableName + " SET " + sets + " WHERE " + fieldNames.get(pkIndex) + "=?",
                params.toArray(new SqlParameter[params.size()]));
    }

    /**
     * Sets the key to its own value, so the affected-row count shows whether a row with that key
     * exists without changing any data.
     */
    public SqlObject genKeyUpdateSql() {
        String pk = fieldNames.get(pkIndex);
        return new SqlObject("UPDATE " + tableName + " SET " + pk + "=? WHERE " + pk + "=?",
                new SqlParameter[] { values.get(pkIndex), values.get(pkIndex) });
    }

    /**
     * A multi-language row with no key of its own (an empty locale collection) deletes every
     * language row of its parent.
     */
    public SqlObject genDeleteSql() {
        int index = pkIndex;
        // A locale row with no key value deletes by the parent's foreign key instead; that field
        // must have been added to this segment, because indexOf gives -1 otherwise.
        if (locale && isPKNull() && localeFKFieldName != null) {
            index = indexOf(localeFKFieldName);
        }
        return new SqlObject("DELETE FROM " + tableName + " WHERE " + fieldNames.get(index) + "=?",
                new SqlParameter[] { values.get(index) });
    }

    public EntitySegment getDependSegment() {
        return dependSegment;
    }

    public void setDependSegment(EntitySegment dependSegment) {
        this.dependSegment = dependSegment;
    }

    public int getLevel() {
        return level;
    }

    public boolean isMainEntity() {
        return mainEntity;
    }

    public EntityOperation getOperation() {
        return operation;
    }

    public void setLocaleFKFieldName(String localeFKFieldName) {
        this.localeFKFieldName = localeFKFieldName;
    }

    @Override
    public String toString() {
        // Prints, for example, "insert t_a[fid, fname]".
        return operation + " " + tableName + fieldNames;
    }
}
