/*
 * Builds the result map of a failed preview, holding only the given description under the
 * PreviewParams description key.
 */
package kd.bos.fileservice.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.fileservice.enums.PreviewParams;

public class ExceptionUtil {

	/**
	 * The result of a failed preview: its description.
	 */
	public static Map<String, Object> setErrorInfo(String description) {
		Map<String, Object> result = new HashMap<String, Object>();
		result.put(PreviewParams.DESCRIPTION.getEnumName(), description);
		return result;
	}
}
