/*
 * Encodes BigDecimal values as a length-coded unscaled BigInteger followed by an int scale, and
 * reads them back the same way. The public static writeBigInteger and readBigInteger share a code
 * in the leading int: 0 for null, 1 to 3 for the ZERO, ONE and TEN constants, otherwise the byte
 * count plus 4. The type ranks 4 in the numeric compatibility order.
 */
package kd.bos.algo.datatype;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;

public class BigDecimalType extends FractionalType {

	private static final long serialVersionUID = 4626196577863060845L;
	
	/**
	 * Fixed defaults, exposed only through the getters; nothing here changes them.
	 */
	private int precision = 23;   
	private int scale = 10;

	public BigDecimalType() {
		super(BigDecimalTypeOrdinal);
	}

	@Override
	public int getFixedSize() {
		return 0;
	}

	@Override
	public int guessHeapSize(Object value) {
		// Returns a flat estimate: 4 for null and 50 for any other value, whatever its size.
		if (value == null) {
			return 4;
		}
		return 50;
	}
	
	public int getPrecision() {
		return precision;
	}
	
	public int getScale() {
		return scale;
	}

	@Override
	public Class<?> getJavaType() {
		return BigDecimal.class;
	}
	
	@Override
	protected int getCompatibleLevel() {
		return 4;
	}

	@Override
	public void write(Object value, DataOutputStream target) throws IOException {
		if (value == null) {
			writeBigInteger(null, target);
			return;
		}
		// These checks compare references, so only the shared constant instances take the short
		// path. An equal value such as new BigDecimal("0") goes through the general encoding.
		if (value == BigDecimal.ZERO) {
			writeBigInteger(BigInteger.ZERO, target);
			target.writeInt(0);
			return;
		}
		if (value == BigDecimal.ONE) {
			writeBigInteger(BigInteger.ONE, target);
			target.writeInt(0);
			return;
		}
		if (value == BigDecimal.TEN) {
			writeBigInteger(BigInteger.TEN, target);
			target.writeInt(0);
			return;
		}
		// Example: 1.50 has the unscaled value 150 and scale 2, so 150's bytes are written, then
		// the int 2.
		BigDecimal bd = (BigDecimal) value;
		writeBigInteger(bd.unscaledValue(), target);
		target.writeInt(bd.scale());
	}

	@Override
	public Object read(DataInputStream source) throws IOException {
		BigInteger unscaledValue = readBigInteger(source);
		// A null marker is followed by no scale, so the scale must not be read here.
		if (unscaledValue == null) {
			return null;
		}
		int scale = source.readInt();
		if (scale == 0) {
			// Reference checks work because readBigInteger returns the shared constants for codes
			// 1 to 3, which restores ZERO, ONE and TEN as the same instances.
			if (unscaledValue == BigInteger.ZERO) {
				return BigDecimal.ZERO;
			}
			if (unscaledValue == BigInteger.ONE) {
				return BigDecimal.ONE;
			}
			if (unscaledValue == BigInteger.TEN) {
				return BigDecimal.TEN;
			}
		}
		return new BigDecimal(unscaledValue, scale);
	}

	
	public static void writeBigInteger(BigInteger value, DataOutputStream target) throws IOException {
		if (value == null) {
			target.writeInt(0);
			return;
		}
		if (value == BigInteger.ZERO) {
			target.writeInt(1);
			return;
		}
		if (value == BigInteger.ONE) {
			target.writeInt(2);
			return;
		}
		if (value == BigInteger.TEN) {
			target.writeInt(3);
			return;
		}
		// Example: 300 gives the two's-complement bytes 0x01 0x2C, so the int 6 is written before
		// them. The offset of 4 keeps real lengths clear of the codes 0 to 3.
		byte[] bytes = value.toByteArray();
		target.writeInt(bytes.length + 4);
		target.write(bytes);
	}

	public static BigInteger  readBigInteger(DataInputStream source) throws IOException {
		int len = source.readInt();
		if (len < 4) {
			switch(len) {
			case 0:
				return null;
			case 1:
				return BigInteger.ZERO;
			case 2:
				return BigInteger.ONE;
			case 3:
				return BigInteger.TEN;
				default:
					break;
			}
		}
		// Any code of 4 or more gives the byte count once 4 is subtracted.
		byte[] bytes = new byte[len - 4];
		source.readFully(bytes);
		return new BigInteger(bytes);
	}

}
