/*
 * Constant JSON field names and state values for the success or error envelope of API responses.
 */
package kd.bos.api;

public interface ApiConstants {

	// json data keys
	static final String KEY_STATE = "state";

	static final String KEY_ERRORCODE = "errorCode";

	static final String KEY_ERRORMESSAGE = "errorMsg";

	static final String KEY_DATA = "data";

	// state values
	static final String SUCCESS = "success";

	static final String ERROR = "error";
}
