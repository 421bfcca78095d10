/*
 * Builds the envelope maps that MessageOutbound turns into JSON.
 */
package kd.bos.api.internal;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.api.ApiConstants;

/**
 * Wraps response data in the API envelope: {"state":"success","data":...} or
 * {"state":"error","errorCode":...,"errorMsg":...}.
 */
public class DefaultResponseDataWrapper {

	/**
	 * One shared instance; the wrapper holds no state.
	 */
	public static final DefaultResponseDataWrapper instance = new DefaultResponseDataWrapper();

	public Map<String, Object> wrapSuccess(Object data) {
		// LinkedHashMap keeps insertion order, so Jackson writes the state key first and the
		// payload keys after it.
		Map<String, Object> map = new LinkedHashMap<>();
		map.put(ApiConstants.KEY_STATE, ApiConstants.SUCCESS);
		map.put(ApiConstants.KEY_DATA, data);
		return map;
	}

	public Map<String, Object> wrapError(String errorCode, String errorMessage) {
		Map<String, Object> map = new LinkedHashMap<>();
		map.put(ApiConstants.KEY_STATE, ApiConstants.ERROR);
		map.put(ApiConstants.KEY_ERRORCODE, errorCode);
		map.put(ApiConstants.KEY_ERRORMESSAGE, errorMessage);
		return map;
	}
}
