/*
 * Turns IN-clause values into SQL. getWithoutDuplicateInValues flattens an array, Set, Collection,
 * Iterable or single object into an Object array without duplicates. getInQParameter pairs that
 * array with a matching "?,?,?" placeholder list in a QParameter, and parametertoString renders
 * the same values as literal SQL text instead. Duplicates are removed through a HashSet, so the
 * result does not keep the input's element order. The shared SimpleDateFormat is locked while
 * formatting because that class is not thread-safe.
 */
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import kd.bos.orm.query.hugein.HugeInConfig;

public class QFilterUtil
{
    /**
     * Shared formatter for Date literals; callers must hold its monitor while formatting, as
     * parametertoString does.
     */
    private final static SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final static Set<Class<?>> numberClsSet = new HashSet<Class<?>>();

    /**
     * Classes whose values are written unquoted by parametertoString; values of any class not
     * listed here are quoted as strings.
     */
    static
    {
        numberClsSet.add(int.class);
        numberClsSet.add(long.class);
        numberClsSet.add(short.class);

        numberClsSet.add(float.class);
        numberClsSet.add(double.class);

        numberClsSet.add(Integer.class);
        numberClsSet.add(Long.class);
        numberClsSet.add(Short.class);

        numberClsSet.add(Float.class);
        numberClsSet.add(Double.class);

        numberClsSet.add(BigDecimal.class);
    }

    private static boolean isNumber(Class<?> cls)
    {
        return numberClsSet.contains(cls);
    }

    /**
     * Doubles each single quote so the value stays inside one SQL string literal, e.g. O'Neil
     * becomes O''Neil.
     */
    private static String toSqlValueString(Object value)
    {
        String v = String.valueOf(value);
        return v.replaceAll("'", "''");

    }

    /**
     * Builds a comma-separated literal list from the values left after duplicates are removed. A
     * null becomes '', listed numeric types stay bare, Dates become 'yyyy-MM-dd HH:mm:ss', and
     * nested arrays are rendered element by element through this same method. Everything else is
     * quoted with its quotes doubled. Returns an empty string when value is null or has no
     * elements.
     */
    static String parametertoString(Object value)
    {
        QParameter p = getInQParameter(value);
        if (p == null)
            return "";
        Object[] params = p.getParameters();
        StringBuilder s = new StringBuilder(params.length * 10);
        for (Object param : params)
        {
            if (s.length() > 0)
                s.append(',');
            if (param == null)
                s.append("''");
            else
            {
                Class<?> cls = param.getClass();
                if (isNumber(cls))
                {
                    s.append(param);
                }
                else if (Date.class.isAssignableFrom(cls))
                {
                    synchronized (sdf)
                    {
                        s.append('\'' + sdf.format((Date) param) + '\'');
                    }
                }
                else if (cls.isArray())
                {
                    int n = Array.getLength(param);
                    for (int i = 0; i < n; i++)
                    {
                        if (i > 0)
                            s.append(',');
                        String v = parametertoString(Array.get(param, i));
                        // An element that renders empty, such as a null or an empty array, still
                        // takes a slot as ''.
                        s.append(v.isEmpty() ? "''" : v);
                    }
                }
                else
                {
                    s.append('\'' + toSqlValueString(param) + '\'');
                }
            }
        }
        return s.toString();
    }

    /**
     * Returns null for null or empty input, otherwise a QParameter whose placeholder count equals
     * the number of distinct values.
     */
    static QParameter getInQParameter(Object value)
    {
        if (value == null)
            return null;

        Object[] params = getWithoutDuplicateInValues(value);
        int c = params.length;
        if (c > 0)
        {
            String sql = multiParamsSQL(c);
            return new QParameter(sql, params);
        }
        else
            return null;
    }

    /**
     * e.g. c = 3 gives "?,?,?"; c = 0 gives an empty string.
     */
    static String multiParamsSQL(int c)
    {
        StringBuilder s = new StringBuilder(c * 2);
        for (int i = 0; i < c; i++)
        {
            if (i > 0)
                s.append(',');
            s.append('?');
        }
        return s.toString();
    }

    /**
     * 消除重复元素，并将元素数转化为Object数组
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public static Object[] getWithoutDuplicateInValues(Object values)
    {
        if (values == null)
            return null;

        // The array, Collection and Iterable branches count distinct elements and pass that count
        // to HugeInConfig.limitInSize before copying. A Set is copied as it is, and any other
        // object becomes a one-element array.
        Object[] params = null;
        if (values.getClass().isArray())
        {
            Set<Object> set = new HashSet<Object>();
            int c = Array.getLength(values);
            for (int i = 0; i < c; i++)
                set.add(Array.get(values, i));
            c = set.size();
            HugeInConfig.limitInSize(c);
            params = set.toArray(new Object[c]);
        }
        else if (values instanceof Set)
        {
            params = ((Set) values).toArray(new Object[((Set) values).size()]);
        }
        else if (values instanceof Collection)
        {
            Set<Object> set = new HashSet<Object>();
            set.addAll((Collection) values);
            int c = set.size();
            HugeInConfig.limitInSize(c);
            params = set.toArray(new Object[c]);
        }
        else if (values instanceof Iterable)
        {
            Set<Object> set = new HashSet<Object>();
            for (Object item : (Iterable) values)
            {
                set.add(item);
            }
            int c = set.size();
            HugeInConfig.limitInSize(c);
            params = set.toArray(new Object[c]);
        }
        else
        {
            params = new Object[] { values };
        }

        return params;
    }

}
