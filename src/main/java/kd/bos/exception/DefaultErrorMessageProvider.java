/*
 * Fallback provider that ignores the language and returns the code's own message.
 */
package kd.bos.exception;

import kd.bos.lang.Lang;

public class DefaultErrorMessageProvider implements ErrorMessageProvider {

	@Override
	public String getMessage(ErrorCode errorCode, Lang lang) {
		return errorCode.getMessage();
	}
}
