/*
 * Unchecked OrmException subtype that carries an error code and a message, and can wrap a runtime
 * cause; both constructors only forward their arguments to the base class.
 */
package kd.bos.dataentity.exception;

import java.io.Serializable;

public class ORMArgInvalidException extends OrmException implements Serializable
{
		//#region Constructor

		public ORMArgInvalidException(String code, String message)
		{
			super(code, message);
		}

		public ORMArgInvalidException(String code, String message, RuntimeException inner)
		{
			super(code, message, inner);
		}

		//#endregion
	private static final long serialVersionUID = -7595896684672885362L;
}
