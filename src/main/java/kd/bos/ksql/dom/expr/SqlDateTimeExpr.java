/*
 * Immutable date/time literal node. The constructor fixes the kind code and six calendar fields,
 * and getters are the only way to read them back.
 */
package kd.bos.ksql.dom.expr;

/**
 * A {ts'...'}, {d'...'} or {t'...'} literal; timeType -19000 date and time, -19001 date, -19002 time.
 */
public class SqlDateTimeExpr extends SqlExpr {
    public static final int DATETIME_TYPE = -19000;
    public static final int DATE_TYPE = -19001;
    public static final int TIME_TYPE = -19002;
    /**
     * Meant to be one of the three codes above, but the constructor does not check it. It is
     * exposed through timeType() rather than a get-prefixed getter.
     */
    private final int timeType;
    private final int year;
    private final int month;
    /**
     * Day of month. No field here is range-checked, so a month of 13 or a day of 31 in February is
     * stored as given.
     */
    private final int date;
    private final int hour;
    private final int minute;
    private final int second;
    public SqlDateTimeExpr(int timeType, int year, int month, int date, int hour, int minute, int second) {
    super(DATETIME);
    this.timeType = timeType;
    this.year = year;
    this.month = month;
    this.date = date;
    this.hour = hour;
    this.minute = minute;
    this.second = second;
    }
    public int timeType() {
    return timeType;
    }
    public int getYear() {
    return year;
    }
    public int getMonth() {
    return month;
    }
    public int getDate() {
    return date;
    }
    public int getHour() {
    return hour;
    }
    public int getMinute() {
    return minute;
    }
    public int getSecond() {
    return second;
    }
}
