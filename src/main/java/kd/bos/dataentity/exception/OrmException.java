/*
 * Base unchecked exception that pairs a message with an error code stored on its own and read
 * through getCode.
 */
package kd.bos.dataentity.exception;

import java.io.Serializable;

public class OrmException extends RuntimeException implements Serializable
{

	private static final long serialVersionUID = -3159532602049862276L;
		/**
		 * 获取错误码
		 */
		private String mCode;
		public final String getCode()
		{
			return mCode;
		}

		public OrmException(String code, String message)
		{
			super(message);
			mCode=code;
		}

		public OrmException(String code, String message, Throwable innerException)
		{
			super( message, innerException);
			mCode=code;
		}

		/**
		 * Leaves both code and message null; SerializationException's no-argument constructor
		 * reaches this one.
		 */
		public OrmException() {
		}
		
		
}
