/*
 * Contract for resolving an error code's message text in a given language.
 */
package kd.bos.exception;

import kd.bos.lang.Lang;

/**
 * 错误消息提供者
 */
public interface ErrorMessageProvider {

	public String getMessage(ErrorCode errorCode,Lang lang);
}
