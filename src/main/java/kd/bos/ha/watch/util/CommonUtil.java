/*
 * Helpers that render metric values as readable text, turn human-sized values back into raw
 * numbers, shift dates by seconds and bucket timestamps into fixed periods. The two Unit-based
 * methods are not exact inverses, because display picks its own scale for byte units.
 */
package kd.bos.ha.watch.util;

import java.util.Calendar;
import java.util.Date;

import kd.bos.ha.watch.alarm.Unit;

public class CommonUtil {
	
	public static String getSizeWithHumanDesc(double size, Unit unit){
		double i=0;
		String desc="";
		// Relies on Unit's declaration order: any ordinal from Bytes to Terabytes is treated as a
		// raw byte count, so 1572864 renders as 1.5MB.
		if(unit.ordinal()>=Unit.Bytes.ordinal() && unit.ordinal()<=Unit.Terabytes.ordinal()){
			if(size>=1073741824){
				i=size/1073741824;
				desc=String.format("%.2f", i)+"GB";
			}else if(size>=1048576){
				i=size/(1024*1024);
				desc=String.format("%.1f", i)+"MB";
			}else if(size>=1024){
				i=size/1024.0;
				desc=String.format("%.1f", i)+"KB";
			}else if(size<1024){
				if(size<=0)
					desc="0Byte";
				else
					desc=String.format("%.0f", size)+"Bytes";
			}
		}else if(unit.equals(Unit.Percent)){
			// Percent values are held as fractions, so 0.253 renders as 25.3 plus the unit's
			// description.
			desc=String.format("%.1f", size*100) + unit.getDesc();
		}else{
			desc=String.format("%f", size) + unit.getDesc();
		}
		return desc.toString();
	}
	public static double getNumberFromHumanSize(double size, Unit unit) {
	      double retVal = 0;
	      switch (unit) {
	        case Bytes:
	        case BytesPerSecond:
	             retVal = size; break;
	        case Kilobytes:
	        case KilobytesPerSecond:
	             retVal = size * 1024;
	             break;
	        case Megabytes:
	        case MegabytesToSecond:
	             retVal = size * 1024 * 1024;
	             break;
	        case Gigabytes:
	        case GigabytesPerSecond:
	             retVal = size * 1024 * 1024 * 1024;
	             break;
	        case Terabytes:
	        case TerabytesPerSecond:
	             retVal = size * 1024 * 1024 * 1024 * 1024;
	             break;
	        case Percent:
	             retVal = size / 100;
	             break;
	          default:
	            retVal = size;
	            break;
	        }
	        return retVal;
	 }
	
	  public static Date dateAdd(Date date, int addSeconds) {
		  Calendar calendar = Calendar.getInstance();
		  calendar.setTime(date);
		  calendar.add(Calendar.SECOND, addSeconds);
		  return calendar.getTime();
	   }
	  
	  public static long getTimeStampPeriod(Date timestamp, int period)
	  {
	    // Periods of zero or less are clamped to 1, so the division cannot be by zero.
	    if (period <= 1)
	      period = 1;
	    // Epoch seconds divided by the period; 125000 ms with a period of 60 gives 125 / 60 = 2.
	    return timestamp.getTime() / 1000L / period;
	  }

	  public static void DebugLog(String msg)
	  {
	  }
	  
	  
}
