/*
 * Holds shared constants used across the package: date and time format patterns, an argument-error
 * code with its user-facing validation messages, and numeric limits for metric data storage and
 * alarm state.
 */
package kd.bos.ha.watch.util;

public class CommonConfig {

	public static final String dateFormatPattern = "yyyy-MM-dd HH:mm:ss";
	  public static final String timeFormatPattern = "HH:mm";
	  
	  public static final String Illegal_Argument_Code = "Illegal_Argument";
	  public static final String Illegal_Argument_Name = "名称有非法字符, 名称应为：3-60位，由字母、数字、点、下划线、减号等组成";
	  public static final String Illegal_Argument_DimesionValue = "过滤条件值输入有非法字符";
	  public static final String Duplicate_Code = "名称重复";
	  public static final String Reference_Already = "资料已被使用不能更改或删除";

	  /**
	   * 10 * 60 evaluates to 600, and the 1 * 60 * 60 alarm limit below evaluates to 3600.
	   */
	  public static final int MaxTime_MetricDataStore = 10 * 60;
	  public static final int MaxItme_MetricDataStore = 100;

	  public static final int MaxTime_AlarmState = 1 * 60 * 60;
}
