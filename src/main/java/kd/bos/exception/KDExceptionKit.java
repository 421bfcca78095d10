/*
 * Helps with exceptions and error codes: it wraps checked throwables, formats localized messages
 * through the configured provider, and collects code-to-message tables by reflection.
 */
package kd.bos.exception;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.lang.Lang;

/**
 * 异常处理的工具类
 */
public class KDExceptionKit {
	
	public static RuntimeException wrapRuntimeException(Throwable e){
		if(e instanceof RuntimeException){
			return (RuntimeException) e;
		}
		// A checked throwable is wrapped, keeping its message and the original as cause.
		return new RuntimeException(e.getMessage(), e);
	}
	
	/**
	 * 按照当前语言，格式化消息。
	 */
	public static String formatErrorMessage(ErrorCode errorCode, Object... args) {
		Lang lang = Lang.get();
		String format = ErrorMessageProviderFactory.getProvider().getMessage(errorCode, lang);
		// A provider that returns null falls back to the code's built-in text.
		if(format == null){
			format = errorCode.getMessage();
		}
		// Without arguments the template is returned as is, so a literal % is never parsed.
		if (args == null || args.length == 0) {
			return format;
		}
		// With no current language, the default language's locale is used.
		return String.format(lang == null ? Lang.defaultLang().getLocale() : lang.getLocale(), format, args);
	}
	
	public static Map<String, String> getErrorCodes(Class<?>... errorClasses) {
		Map<String, String> ret = new TreeMap<String, String>();
		if (errorClasses == null) {
			return ret;
		}
		try {
			for (Class<?> cls : errorClasses) {
				for (Field f : cls.getFields()) {
					// Only public static fields of ErrorCode type count; for a duplicate code the
					// last message wins, and the TreeMap sorts entries by code.
					if (Modifier.isStatic(f.getModifiers()) && ErrorCode.class.isAssignableFrom(f.getType())) {
						ErrorCode ec = (ErrorCode)f.get(null);
						ret.put(ec.getCode(), ec.getMessage());
					}
				}
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return ret;
	}

}
