/*
 * Looks up three methods of kd.bos.service.MserviceStatusManger by reflection once, at class load.
 * The getters call them with fallbacks when a method is missing or its call fails: "" for the item
 * value, true for canResponse, and -1 for the health value.
 */
package kd.bos.ha.http.service.healthcheck;

import java.lang.reflect.Method;

 public class HealthCheckUtils {

	 static Class<?> clazz = null;

	static Method getHealthItemValueM = null;
	static Method canResponseM = null;
	static Method getHealthValueM = null;

	static {
		try {
			clazz = Class.forName("kd.bos.service.MserviceStatusManger");
			getHealthItemValueM = clazz.getDeclaredMethod("getHealthItemValue");
			canResponseM = clazz.getDeclaredMethod("canResponse");
			getHealthValueM = clazz.getDeclaredMethod("getHealthValue");

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	public static String getHealthItemValue() {

		if (getHealthItemValueM != null) {
			try {
				// The Class object is passed as receiver, which Method.invoke ignores for static
				// methods.
				return (String) getHealthItemValueM.invoke(clazz);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	public static boolean canResponse() {

		if (canResponseM != null) {
			try {
				return (Boolean) canResponseM.invoke(clazz);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return true;

	}

	public static double getHealthValue() {

		if (getHealthValueM != null) {
			try {
				return (Double) getHealthValueM.invoke(clazz);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return -1;
	}

}
