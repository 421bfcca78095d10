/*
 * Keeps a static table of date, text and length functions, looked up by lower-cased name and run
 * on an argument array. Functions added through def return null when there is no argument or the
 * first one is null; now is put in directly, so it ignores its arguments. Small helpers turn
 * numbers into int, read calendar fields, clamp substrings and parse dates.
 */
package kd.bos.formula.excel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/*
 * The formula engine's function table: the functions the DataSet engine hands to it
 * (FormulaFuncFactory), Excel style, a null argument giving null.
 */
public class FunDef {
	/**
	 * Filled only by the static block; afterwards only getFunDef reads it.
	 */
	private static final Map<String, FunDef> defs = new HashMap<>();

	static {
		def("year", a -> field(a[0], Calendar.YEAR));
		// Calendar months count from 0, so 1 is added and January gives 1.
		def("month", a -> field(a[0], Calendar.MONTH) + 1);
		def("day", a -> field(a[0], Calendar.DAY_OF_MONTH));
		def("len", a -> a[0].toString().length());
		defs.put("now", new FunDef(a -> new Date()));
		// The month argument is made 0-based for Calendar, so date(y, 2, 5) gives the fifth of
		// February of year y.
		def("date", a -> new Calendar.Builder().setDate(num(a[0]), num(a[1]) - 1, num(a[2])).build().getTime());
		def("to_date", a -> parse(a[0].toString(), a.length > 1 ? a[1].toString() : "yyyy-MM-dd"));
		def("dateadd", a -> new Date(((Date) a[0]).getTime() + TimeUnit.DAYS.toMillis(num(a[1]))));
		// Whole days from the first date to the second, truncated: a 36-hour gap gives 1, and a
		// reversed order gives a negative count.
		def("datedif", a -> (int) TimeUnit.MILLISECONDS.toDays(((Date) a[1]).getTime() - ((Date) a[0]).getTime()));
		// Positions are 1-based: substr("abcdef", 2, 3) starts at index 1 and gives "bcd"; with no
		// length the rest of the string is taken.
		def("substr", a -> substr(a[0].toString(), num(a[1]) - 1, a.length > 2 ? num(a[2]) : Integer.MAX_VALUE));
		def("left", a -> substr(a[0].toString(), 0, num(a[1])));
		def("right", a -> {
			String s = a[0].toString();
			// right("abc", 5) starts at 0 because of the max and returns "abc".
			return substr(s, Math.max(0, s.length() - num(a[1])), num(a[1]));
		});
		// A null replacement deletes the matched text.
		def("replace", a -> a[0].toString().replace(a[1].toString(), a[2] == null ? "" : a[2].toString()));
		// Formats only when a pattern is given and the value is a Date; otherwise falls back to
		// toString.
		def("to_char", a -> a.length > 1 && a[0] instanceof Date
				? new SimpleDateFormat(a[1].toString()).format((Date) a[0]) : a[0].toString());
	}

	private final Function<Object[], Object> body;

	private FunDef(Function<Object[], Object> body) {
		this.body = body;
	}

	private static void def(String name, Function<Object[], Object> body) {
		// Wraps each body so a missing or null first argument yields null before the body runs;
		// later arguments get no such check.
		defs.put(name, new FunDef(a -> a.length == 0 || a[0] == null ? null : body.apply(a)));
	}

	public static FunDef getFunDef(String name) {
		// Keys are stored lower case, so "YEAR" and "year" find the same function.
		return defs.get(name.toLowerCase());
	}

	public Object call(Object[] args) {
		return body.apply(args);
	}

	private static int num(Object v) {
		// Fractions are truncated: 2.9 gives 2.
		return ((Number) v).intValue();
	}

	private static int field(Object date, int field) {
		// Uses the JVM's default time zone and locale.
		Calendar c = Calendar.getInstance();
		c.setTime((Date) date);
		return c.get(field);
	}

	private static String substr(String s, int begin, int length) {
		// Clamps begin to [0, length] and adds in long, so a length of Integer.MAX_VALUE cannot
		// overflow: substr("abc", 1, MAX) gives "bc".
		begin = Math.min(Math.max(begin, 0), s.length());
		return s.substring(begin, (int) Math.min((long) begin + length, s.length()));
	}

	private static Date parse(String s, String pattern) {
		try {
			// A new formatter on each call, because SimpleDateFormat is not thread-safe and must
			// not be shared.
			return new SimpleDateFormat(pattern).parse(s);
		} catch (java.text.ParseException e) {
			throw new IllegalArgumentException("to_date: " + s, e);
		}
	}
}
