/*
 * Unchecked OrmException subtype built from an error code and a message only; it takes no wrapped
 * cause.
 */
package kd.bos.dataentity.exception;

import java.io.Serializable;

public class ORMBusinessException extends OrmException implements Serializable
{
		//#region Constructor

		public ORMBusinessException(String code, String message)
		{
			super(code, message);
		}

		//#endregion

	private static final long serialVersionUID = 5065405155631631965L;
}
