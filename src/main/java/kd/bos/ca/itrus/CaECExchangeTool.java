/*
 * Maps a CA error code to its message from the errorcode.properties resource, reloading the file
 * on every call.
 */
package kd.bos.ca.itrus;

import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

public class CaECExchangeTool {
	
	public static String getEMByEC(String ec){
		Properties property=new Properties();
		String errorMessage;
		try (InputStreamReader reader = new InputStreamReader(Config.class.getResourceAsStream("/kd/bos/ca/errorcode.properties"), "utf-8")) {
			property.load(reader);
		} catch (IOException e) {
			return "解析CA错误代码转换文件失败！";
		}
		// An unknown code yields the word null followed by the code in parentheses.
		errorMessage=property.getProperty(ec)+"("+ec+")";
		return(errorMessage);
	}
}
