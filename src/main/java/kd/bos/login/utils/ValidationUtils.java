/*
 * Checks whether strings look like a mainland China mobile number or an email address, with a main
 * that prints sample phone results.
 */
package kd.bos.login.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 验证的工具类
 * 
 *
 */
public class ValidationUtils {
   
	/*
	 * ^表示匹配输入字符串开始位置，$表示匹配输入结束位置 
	 * ((13[0-9])|(14[0-9])|(15([0-9]))|(16[0-9])|(17[0-9])|(18[0-9])|(19[0-9]))表示以13至19开始且后面是数字0-9，
	 * 再跟8个数字，共11位, 这是中国手机号规则。
	 */
    public static boolean isPhone(String phone) {
    	String regex ="^((13[0-9])|(14[0-9])|(15([0-9]))|(16[0-9])|(17[0-9])|(18[0-9])|(19[0-9]))\\d{8}$";
		boolean isPhone =false;	
		// Null or any length other than 11 gives false before the regex runs; the pattern is
		// compiled on each call.
		if(phone!=null&&phone.length()==11) {
			Pattern p = Pattern.compile(regex);
			Matcher m = p.matcher(phone);
			isPhone = m.matches();
		}
		return isPhone;
		
	}
    
    /**
     * 仅以包含'@'判断是否为邮箱地址
     * @param email
     * @return
     */
    public static boolean isEmail(String email) {
    	boolean isEmail =false;	
 		// Any string containing '@' passes, e.g. "a@" is true.
 		if(email!=null&&email.contains("@")) {
 			isEmail =true;
 		}
 		return isEmail;
 	}
   
   /**
    * Expected output: "170000012345" is false for having 12 digits and "12600001234" is false
    * because "12" is not an allowed prefix; the others are true.
    */
   public static void main(String[] args) {
	   String phone = "13800001234";
	   System.out.println(phone +"="+isPhone(phone));
	   phone = "17000001234";
	   System.out.println(phone +"="+isPhone(phone));
	   phone = "170000012345";
	   System.out.println(phone +"="+isPhone(phone));
	   phone = "15300001234";
	   System.out.println(phone +"="+isPhone(phone));
	   phone = "16600001234";
	   System.out.println(phone +"="+isPhone(phone));
	   phone = "18600001234";
	   System.out.println(phone +"="+isPhone(phone));
	   phone = "19600001234";
	   System.out.println(phone +"="+isPhone(phone));
	   phone = "12600001234";
	   System.out.println(phone +"="+isPhone(phone));
   }
}
