/*
 * Builds per-column row metadata from a JDBC result set's metadata, or fills in columns whose type
 * is still unknown in existing metadata, and lets callers attach value converters per field. The
 * converters and rowMeta are the shared state; convertResultSet reads both, so rowMeta must be set
 * before it is called whenever converters exist. That method makes sure the result set is a
 * WrapCloseResultSet and, if any converter is set, returns a proxy that sends getters on converted
 * columns through their converter.
 */
package kd.bos.db;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.xdb.exception.ExceptionUtil;
import kd.bos.xdb.merge.WrapCloseResultSet;

public class QueryMeta {
    /**
     * Null until the first setTransFunction call; keys are matched against the fields of rowMeta
     * using Field's own equality.
     */
    private Map<Field, Converter> convertFunctions;
    private RowMeta rowMeta;

    // 根据结果集创建QueryMeta，或修补QueryMeta中未知的dataType字段
    static QueryMeta createOrFixQueryMeta(QueryMeta qm, ResultSet rs) {
        try {
            ResultSetMetaData md = rs.getMetaData();
            if (qm == null) {
                // With no existing meta, one Field is made per column, named by the column label.
                int col = md.getColumnCount();
                Field[] fs = new Field[col];
                for (int i = 1; i <= col; i++) {
                    String typeName = md.getColumnClassName(i);
                    Class<?> typeCls;
                    // JDBC返回为BigDecimal类型，且scale为0的调整为Long类型
                    if ("java.math.BigDecimal".equals(typeName) && md.getScale(i) == 0) {
                        // A BigDecimal column with scale 0 is typed Long instead of BigDecimal.
                        typeCls = Long.class;
                    } else {
                        typeCls = Class.forName(typeName);
                    }
                    fs[i - 1] = new Field(md.getColumnLabel(i), DataSetDataType.getDataType(typeCls));
                }
                qm = new QueryMeta();
                qm.setRowMeta(new RowMeta(fs));
            } else {
                // Fields are matched to columns by position, so rowMeta must list them in
                // result-set order. This branch takes the column class as is, without the scale-0
                // Long rule.
                int i = 0;
                for (Field f : qm.rowMeta.getFields()) {
                    // Incremented before use because JDBC columns start at 1.
                    i++;
                    if (f.getDataType() == DataType.UnknownType) {
                        f.setDataType(DataSetDataType.getDataType(Class.forName(md.getColumnClassName(i))));
                    }
                }
            }
            return qm;
        } catch (Exception e) {
            // Checked exceptions, such as SQLException or ClassNotFoundException from
            // Class.forName, are rethrown unchecked.
            throw ExceptionUtil.asRuntimeException(e);
        }
    }

    public QueryMeta() {
    }

    public void setRowMeta(RowMeta rowMeta) {
        this.rowMeta = rowMeta;
    }

    /**
     * 为字段指定取值后的转换函数，读取该字段时对结果集中的值进行转换
     *
     * @param field 字段
     * @param converter 转换函数
     */
    public void setTransFunction(Field field, Converter converter) {
        if (convertFunctions == null) {
            convertFunctions = new HashMap<>();
        }
        // Setting a converter again for the same field replaces the earlier one.
        convertFunctions.put(field, converter);
    }

    public RowMeta getRowMeta() {
        return rowMeta;
    }

    /**
     * When no converters are set, the wrapped result set is returned unproxied.
     */
    public ResultSet convertResultSet(ResultSet rs) {
        // 确保结果集被WrapCloseResultSet包装
        if (!(rs instanceof WrapCloseResultSet)) {
            try {
                rs = new WrapCloseResultSet(rs, null);
            } catch (SQLException e) {
                throw ExceptionUtil.asRuntimeException(e);
            }
        }
        if (convertFunctions != null) {
            // The maps are built anew on each call, so converters added later do not affect
            // proxies already returned.
            Map<String, Converter> namedConverterMap = new HashMap<>();
            Map<Integer, Converter> indexiedConverterMap = new HashMap<>();
            int n = rowMeta.getFieldCount();
            for (int i = 0; i < n; i++) {
                Field field = rowMeta.getField(i);
                Converter func = convertFunctions.get(field);
                if (func != null) {
                    // Names are lower-cased here and at lookup, so getXxx("FName") and
                    // getXxx("fname") hit the same converter.
                    namedConverterMap.put(field.getName().toLowerCase(), func);
                    // Keys are shifted by one to match JDBC's 1-based column indexes.
                    indexiedConverterMap.put(i + 1, func);
                }
            }
            // Copied into a variable that is never reassigned, because the lambda cannot capture
            // rs, which was reassigned above.
            ResultSet innerRS = rs;
            return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class[] {ResultSet.class}, (proxy, method, args) -> {
                String name = method.getName();
                // Only getters with arguments are intercepted, and the converted value replaces
                // whatever type the getter would return. Every other call goes straight to the
                // wrapped result set.
                if (args != null && name.startsWith("get")) {
                    // Only the first argument selects the converter, so getString(2) and
                    // getObject(2, cls) both go through column 2's converter when one is set.
                    Object arg = args[0];
                    if (arg instanceof String) {
                        Converter converter = namedConverterMap.get(((String) arg).toLowerCase());
                        if (converter != null) {
                            // The raw driver value is read with getObject and handed to the
                            // converter, so getInt(...) on a converted column returns whatever
                            // convert produces.
                            Object value = innerRS.getObject((String) arg);
                            return converter.convert(value);
                        }
                    } else {
                        Converter converter = indexiedConverterMap.get((Integer) arg);
                        if (converter != null) {
                            Object value = innerRS.getObject(((Integer) arg).intValue());
                            return converter.convert(value);
                        }
                    }
                }
                try {
                    return method.invoke(innerRS, args);
                } catch (InvocationTargetException e) {
                    // Unwraps the reflection wrapper so callers see the wrapped result set's own
                    // exception, such as SQLException.
                    throw e.getCause();
                }
            });
        } else {
            return rs;
        }
    }

    public interface Converter {

        Object convert(Object value);

    }
}
