/*
 * Serializable set of comparison operator strings with a default check that recognises them.
 */
package kd.bos.orm.query;

import java.io.Serializable;

public interface QCP extends Serializable{

	public static final String equals="=";
	public static final String large_than=">";
	public static final String less_than="<";
	public static final String large_equals=">=";
	public static final String less_equals="<=";
	public static final String not_equals="!=";
	public static final String not_equals2="<>";
	public static final String like="like";
	public static final String not_like="not like";
	public static final String in="in";
	public static final String not_in="not in";
	public static final String is_null="is null";
	public static final String is_notnull="is not null";
	public static final String match = "match";
	public static final String ftlike = "ftlike";
	
	/**
	 * Switches on length so each input is compared only with operators of that length; symbols
	 * must match exactly, while words are lowercased first. Example: "NOT IN" has length 6 and
	 * lowercases to "not in", so true; "not  in" with two spaces has length 7, is compared with
	 * "is null", and gives false. A null input throws from length().
	 */
	public default boolean isCP(String cp){
		int len = cp.length();
		switch(len){
			case 1:
				return cp.equals(equals) || cp.equals(large_than) || cp.equals(less_than);
			case 2:
				return cp.equals(large_equals) || cp.equals(less_equals) || cp.equals(not_equals) || cp.equals(not_equals2)
					|| cp.toLowerCase().equals(in);
			case 4:
				return cp.toLowerCase().equals(like);
			case 5:
				return cp.toLowerCase().equals(match);
			case 6:
				return cp.toLowerCase().equals(not_in) || cp.toLowerCase().equals(ftlike);
			case 7:
				return cp.toLowerCase().equals(is_null);
			case 8:
				return cp.toLowerCase().equals(not_like);
			case 11:
				return cp.toLowerCase().equals(is_notnull);
			default:
				return false;
		}

	}

}
