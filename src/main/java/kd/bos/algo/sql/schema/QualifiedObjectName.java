/*
 * Holds a name of at most two parts, an optional schema name and an object name, built from either
 * a dotted string or a parsed qualified name.
 */
package kd.bos.algo.sql.schema;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableList;

import java.util.List;

import kd.bos.algo.sql.tree.QualifiedName;

public class QualifiedObjectName
{
    private final String schemaName;
    private final String objectName;
    public QualifiedObjectName(String schemaName, String objectName)
    {
        this.schemaName = schemaName;
        this.objectName = objectName;
    }

    public String getSchemaName()
    {
        return schemaName;
    }

    public String getObjectName()
    {
        return objectName;
    }

    public static QualifiedObjectName valueOf(String name) {
        // Splits on every dot and keeps empty pieces, so "a.b" gives schema a and object b, while
        // "a..b" yields three parts and fails the check below.
        ImmutableList<String> ids = ImmutableList.copyOf(Splitter.on('.').split(name));
        Preconditions.checkArgument(ids.size() <= 2, "Invalid name %s", name);
        // A single part means no schema was given, so the schema name is left null.
        if (ids.size() == 1) {
            return new QualifiedObjectName(null, ids.get(0));
        }
        return new QualifiedObjectName(ids.get(0), ids.get(1));
    }

    /**
     * Same rule as the string form, applied to parts that were already split by the parser.
     */
    public static QualifiedObjectName valueOf(QualifiedName name) {
        List<String> ids = name.getParts();
        Preconditions.checkArgument(ids.size() <= 2, "Invalid name %s", name);
        if (ids.size() == 1) {
            return new QualifiedObjectName(null, ids.get(0));
        }
        return new QualifiedObjectName(ids.get(0), ids.get(1));
    }
}
