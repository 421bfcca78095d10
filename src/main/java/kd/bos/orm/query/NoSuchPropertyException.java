/*
 * Unchecked error thrown by EntityItem when a property name cannot be resolved.
 */
package kd.bos.orm.query;

public class NoSuchPropertyException extends RuntimeException {


	private static final long serialVersionUID = -8868046076476040210L;

	public NoSuchPropertyException(String msg) {
		super(msg);
	}
}
