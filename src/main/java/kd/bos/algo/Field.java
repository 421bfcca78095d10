/*
 * Describes one column of a row: its name, the alias it is shown under, its DataType and whether
 * it may hold null. The copy and derive methods return new Field objects and leave this one
 * unchanged, while the setters change it in place.
 */
package kd.bos.algo;

import java.io.Serializable;

public class Field implements Serializable {

    private static final long serialVersionUID = -2442422083866675398L;

    private String name;
    private String alias;
    private DataType dataType;
    private boolean nullable;

    public Field(String name, DataType dataType) {
        // Fields built without the flag are not nullable.
        this(name, dataType, false);
    }

    public Field(String name, DataType dataType, boolean nullable) {
        this(name, name, dataType, nullable);
    }

    public Field(String name, String alias, DataType dataType, boolean nullable) {
        this.name = name;
        // A null alias is replaced by the name. setAlias can still store null later, and getAlias
        // then falls back to the name.
        this.alias = alias == null ? name : alias;
        this.dataType = dataType;
        this.nullable = nullable;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias == null ? name : alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public boolean isNullable() {
        return nullable;
    }

    public Field copy() {
        return new Field(this.name, this.alias, this.dataType, this.nullable);
    }

    public Field deriveAlias(String alias) {
        return new Field(this.name, alias, this.dataType, this.nullable);
    }

    /**
     * The alias is reset to the new name, dropping any previous alias: "amt as total" derived with
     * "sum" becomes plain "sum".
     */
    public Field deriveName(String name) {
        return new Field(name, name, this.dataType, this.nullable);
    }

    public Field derive(String name, String alias) {
        return new Field(name, alias, this.dataType, this.nullable);
    }

    @Override
    public String toString() {
        // Shows the alias only when it differs, so name amount with alias total prints "amount as
        // total".
        String r = name;
        if (alias != null && !alias.equals(name)) {
            r += " as " + alias;
        }
        return r;
    }
}
