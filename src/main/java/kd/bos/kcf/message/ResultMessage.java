/*
 * Holds the outcome of a call and writes it as JSON text by hand. Static factories build success
 * results, with data, an optional code and a flag saying whether data is already JSON text. They
 * also build fail results, with a message, an optional code and an exception. toJsonString writes
 * success as the string "true" or "false". After that it writes either the code and the data, or
 * the code, the escaped message and an empty stack field.
 */
package kd.bos.kcf.message;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.bos.util.StringUtils;
import kd.bos.kcf.KCFException;
import kd.bos.kcf.serializor.JsonSerializer;

public class ResultMessage implements Serializable{

	private static final long serialVersionUID = -8162614719414174064L;
	
	private boolean success;

	/**
	 * When true, data is written verbatim as its toString, so it must already be valid JSON text.
	 */
	private boolean data_serialized = false;
	
	private String message;
	
	private Object data;
	
	private String errorCode;
	
	private KCFException ex;
	
	public Object getData(){
		return this.data;
	}
	
	public String getMessage(){
		return message;
	}

	public boolean getSuccess(){
		return this.success;
	}
	public void setData(Object value){
		data = value;
	}
	
	public void setMessage(String message){
		this.message = message;
	}
	
	public void setSuccess(boolean success){
		this.success = success;
	}
	
	public String getErrorCode(){
		return this.errorCode;
	}
	
	public void setErrorCode(String errorCode){
		this.errorCode = errorCode;
	}
	
	public void setException(KCFException exception){
		this.ex = exception;
	}
	
	public KCFException getException(){
		return this.ex;
	}
	
	public String toJsonString(){
		StringBuilder sb = new StringBuilder();
		
		sb.append("{\"success\":");
		
		// Example: success(5, "ok") gives {"success":"true","errorCode":"ok","data":5}.
		if(success == true){
			sb.append("\"true\",");
			if(!StringUtils.isEmpty(this.errorCode)){
				sb.append("\"errorCode\":\""+escapeString(errorCode)+"\",");
			}
			if(data_serialized){
				sb.append("\"data\":" + data);
			}else{
				sb.append("\"data\":" + objectToJson(data));
			}
		}else{
			sb.append("\"false\"");
			
			sb.append(",");
			
			if(!StringUtils.isEmpty(this.errorCode)){
				sb.append("\"errorCode\":\"" + escapeString(errorCode) + "\"");
				sb.append(",");
			}
			
			// Example: fail("bad", "fail") gives
			// {"success":"false","errorCode":"fail","message":"bad","stack":""}.
			sb.append("\"message\":\"" + escapeString(message) + "\"");
			sb.append(",");
			sb.append("\"stack\":\"\"");
		}
		
		sb.append("}");
		return sb.toString();
	}

	/**
	 * Strings are escaped and quoted, Booleans and Numbers are written with toString, and anything
	 * else goes through JsonSerializer. For example, the text Say "hi" becomes "Say \"hi\"".
	 */
	private String objectToJson(Object data) {
		if(data == null){
			return "null";
		}else if(data instanceof String){
			return ("\"" + escapeString(data.toString()) + "\"");
		}else if (data instanceof Boolean || data instanceof Number || data instanceof BigDecimal || data.getClass().isPrimitive()){
			//其他的简单数据类型
			return data.toString();
		}else{
			//序列化
			return JsonSerializer.toJson(data, false);
		}
	}
	
	/**
	 * Escapes backslash, double quote, the slash and the controls \b \f \n \r \t; any other
	 * character is copied as is. For example, a/b becomes a\/b.
	 */
	private  String escapeString(String s){
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '\\':
					sb.append("\\\\");
					break;
				case '"':
					sb.append("\\\"");
					break;
				case '\b':
					sb.append("\\b");
					break;
				case '\f':
					sb.append("\\f");
					break;
				case '\n':
					sb.append("\\n");
					break;
				case '\r':
					sb.append("\\r");
					break;
				case '\t':
					sb.append("\\t");
					break;
				case '/':
					sb.append("\\/");
					break;
				default:
					sb.append(c);
			}
		}
		return sb.toString();
	}
	
	public static ResultMessage fail(String message){
		ResultMessage ret = new ResultMessage();
		ret.setSuccess(false);
		ret.setMessage(message);
		return ret;
	}
	
	public static ResultMessage fail(String message, String errorCode){
		ResultMessage ret = new ResultMessage();
		ret.setSuccess(false);
		ret.setMessage(message);
		ret.setErrorCode(errorCode);
		return ret;
	}
	
	/**
	 * The message comes from the exception and no code is set, so the JSON has no errorCode field.
	 */
	public static ResultMessage ex(KCFException ex){
		ResultMessage ret = fail(ex.getMessage());
		ret.setException(ex);
		return ret;
	}
	
	public static ResultMessage ex(KCFException ex, String errorCode){
		ResultMessage ret = fail(ex.getMessage(), errorCode);
		ret.setException(ex);
		return ret;
	}
	
	/**
	 * Without a code, toJsonString writes no errorCode field for this result.
	 */
	public static ResultMessage success(Object data){
		return success(data, false);
	}
	
	public static ResultMessage success(Object data, String errorCode){
		return success(data, false, errorCode);
	}
	
	public static ResultMessage success(Object data, boolean serialized){
		ResultMessage ret = new ResultMessage();
		ret.setSuccess(true);
		ret.data_serialized = serialized;
		ret.setData(data);
		return ret;
	}
	
	public static ResultMessage success(Object data, boolean serialized, String errorCode){
		ResultMessage ret = new ResultMessage();
		ret.setSuccess(true);
		ret.data_serialized = serialized;
		ret.setData(data);
		ret.setErrorCode(errorCode);
		return ret;
	}
}
