/*
 * Runtime type guards for interpreted values. checkNotNull throws on null, while each other check
 * lets null through, returns the value cast to the wanted type when it matches, and otherwise
 * throws AlgoException built from the message format and the value's toString.
 */
package kd.bos.algo.sql.interpret;

import java.util.Date;

import kd.bos.algo.AlgoException;

public final class ExplicitCheck {
	public static Object checkNotNull(Object v, String errorMsg) {
		if (v == null) {
			throw new AlgoException(errorMsg);
		}

		return v;
	}
	public static String checkString(Object v, String errorMsgFormat) {
		if (v == null) {
			return null;
		} else if (v instanceof String) {
			return (String) v;
		} else {
			// The offending value's text fills the first %s of errorMsgFormat, so a format without
			// a placeholder reports no value.
			throw new AlgoException(String.format(errorMsgFormat, v.toString()));
		}
	}

	public static Number checkNumber(Object v, String errorMsgFormat) {
		if (v == null) {
			return null;
		} else if (v instanceof Number) {
			return (Number) v;
		} else {
			throw new AlgoException(String.format(errorMsgFormat, v.toString()));
		}
	}

	public static Date checkDate(Object v, String errorMsgFormat) {
		if (v == null) {
			return null;
		} else if (v instanceof Date) {
			return (Date) v;
		} else {
			throw new AlgoException(String.format(errorMsgFormat, v.toString()));
		}
	}

	public static Boolean checkBoolean(Object v, String errorMsgFormat) {
		return checkType(v, Boolean.class, errorMsgFormat);
	}

	public static <T> T checkType(Object v, Class<T> type, String errorMsgFormat) {
		if (v == null) {
			return null;
		} else if (type.isInstance(v)) {
			// The unchecked cast cannot fail after isInstance; e.g. checkType(5, Number.class,
			// fmt) returns 5 because Integer is a Number.
			return (T) v;
		} else {
			throw new AlgoException(String.format(errorMsgFormat, v.toString()));
		}
	}
}
