/*
 * Unchecked error with message and cause; the lazy loader turns it into null for unknown entity
 * names.
 */
package kd.bos.orm.query;

public class EntityNotExistsException extends RuntimeException {

	private static final long serialVersionUID = -7405198767540716379L;

	public EntityNotExistsException(String msg, Exception cause) {
		super(msg, cause);
	}


}
