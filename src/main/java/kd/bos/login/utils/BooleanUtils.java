/*
 * Converts between booleans and the string flags "1" and "0"; main prints one conversion each way
 * for both values.
 */
package kd.bos.login.utils;

public class BooleanUtils {

	private static final String NO = "0";
	private static final String YES = "1";
	
	
	/**
	 * Only the exact string "1" gives true, so null, "0", " 1" or any other text gives false.
	 */
	public static boolean getBoolean(String value) {
		boolean returnValue = false;
		if(YES.equals(value)) {
			returnValue = true;
		}
		return returnValue;
	}
	
	public static String getBooleanValue(boolean param) {
		String returnValue = NO;
		if(param) {
			returnValue = YES;
		}
		
		return returnValue;
	}
	public static void main(String[] args) {
		System.out.println(getBooleanValue(true));
		System.out.println( getBooleanValue(false));
		System.out.println(getBoolean(YES));
		System.out.println( getBoolean(NO));
	}
		
}
