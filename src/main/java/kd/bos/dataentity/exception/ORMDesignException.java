/*
 * Unchecked OrmException subtype whose constructors pass an error code, a message and, optionally,
 * a runtime cause unchanged to the base class.
 */
package kd.bos.dataentity.exception;

import java.io.Serializable;

public class ORMDesignException extends OrmException implements Serializable
{
		//#region Constructor

		public ORMDesignException(String code, String message)
		{
			super(code, message);
		}

		public ORMDesignException(String code, String message, RuntimeException inner)
		{
			super(code, message, inner);
		}

		//#endregion
	private static final long serialVersionUID = 4592181972501631757L;
}
