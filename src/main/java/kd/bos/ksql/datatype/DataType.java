/*
 * Maps KSQL column type names to the native type names of one target database. getDataType builds
 * a new instance on every call from a fixed table of name pairs. Only PostgreSQL and MySQL have
 * tables. Every other code, KSQL included, gets an empty map, so nativeType returns each name it
 * is given unchanged.
 */
package kd.bos.ksql.datatype;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.ksql.DbType;

/**
 * The native column type a KSQL type name stands for on one database.
 */
public class DataType {
    /**
     * Keys are the upper-case KSQL names. If a later pair has the same key, put replaces the
     * earlier value.
     */
    private final Map<String, String> nativeTypes = new HashMap<String, String>();

    /**
     * Each inner array is read as {KSQL name, native name}. An inner array shorter than two
     * elements throws ArrayIndexOutOfBoundsException.
     */
    private DataType(String[][] pairs) {
        for (String[] pair : pairs) {
            nativeTypes.put(pair[0], pair[1]);
        }
    }

    public static DataType getDataType(int dbType) {
        switch (dbType) {
        case DbType.PostgreSQL:
            return new DataType(new String[][] { { "INT", "integer" }, { "BIGINT", "bigint" },
                    { "SMALLINT", "smallint" }, { "DECIMAL", "numeric" }, { "NUMERIC", "numeric" },
                    { "FLOAT", "double precision" }, { "REAL", "real" }, { "CHAR", "character" },
                    { "NCHAR", "character" }, { "VARCHAR", "character varying" },
                    { "NVARCHAR", "character varying" }, { "DATETIME", "timestamp without time zone" },
                    { "TIMESTAMP", "timestamp without time zone" }, { "DATE", "date" },
                    { "TIME", "time without time zone" }, { "TEXT", "text" }, { "NTEXT", "text" },
                    { "CLOB", "text" }, { "NCLOB", "text" }, { "BLOB", "bytea" }, { "IMAGE", "bytea" },
                    { "BINARY", "bytea" }, { "VARBINARY", "bytea" } });
        case DbType.MySQL:
            return new DataType(new String[][] { { "INT", "int" }, { "BIGINT", "bigint" },
                    { "SMALLINT", "smallint" }, { "DECIMAL", "decimal" }, { "NUMERIC", "decimal" },
                    { "FLOAT", "float" }, { "REAL", "double" }, { "CHAR", "char" }, { "NCHAR", "char" },
                    { "VARCHAR", "varchar" }, { "NVARCHAR", "varchar" }, { "DATETIME", "datetime" },
                    { "TIMESTAMP", "timestamp" }, { "DATE", "date" }, { "TIME", "time" }, { "TEXT", "longtext" },
                    { "NTEXT", "longtext" }, { "CLOB", "longtext" }, { "NCLOB", "longtext" },
                    { "BLOB", "longblob" }, { "IMAGE", "longblob" }, { "BINARY", "binary" },
                    { "VARBINARY", "varbinary" } });
        default:
            return new DataType(new String[0][]);
        }
    }

    /**
     * A type name with no mapping is returned as given.
     */
    public String nativeType(String ksqlType) {
        // The lookup trims and upper-cases with the English locale, so " nvarchar " finds
        // NVARCHAR. A null argument throws NullPointerException. A name with a size, such as
        // VARCHAR(20), matches no key.
        String type = nativeTypes.get(ksqlType.trim().toUpperCase(Locale.ENGLISH));
        // The fallback returns the argument exactly as passed, not the trimmed or upper-cased
        // form.
        return type != null ? type : ksqlType;
    }
}
