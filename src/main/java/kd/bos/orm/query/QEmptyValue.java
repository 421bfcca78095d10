/*
 * Singleton sentinel passed instead of a value to mean "no parameter", so the SQL carries the text
 * rather than a "?".
 */
package kd.bos.orm.query;

/**
 * 此类是个哨兵类。<br>
 * Filter、Group、Order等类在调用addvalue等方法时，若传递此对象，表示为“无参数”，
 * 意味着对应的sql语句不会使用“?”参数，而是直接字符串形式。
 */
public final class QEmptyValue
{
    public static QEmptyValue value = new QEmptyValue();

    private QEmptyValue()
    {
    }

    @Override
    public String toString()
    {
        return "EMPTY";
    }
}
