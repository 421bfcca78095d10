/*
 * Abstract numeric base for DoubleType and BigDecimalType that adds nothing beyond the ordinal.
 */
package kd.bos.algo.datatype;

public abstract class FractionalType extends NumericType {

	private static final long serialVersionUID = 4672395105471667450L;

	protected FractionalType(int ordinal) {
		super(ordinal);
	}

}
