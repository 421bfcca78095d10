package kd.bos.algo.serde;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataType;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractRow;
import kd.bos.algo.dataset.RowFactory;

/**
 * Row layout: ceil(n/8) null-mask bytes, then each non-null field in field order, encoded by its
 * declared DataType. A null field takes only its mask bit.
 */
public class RawRowSerde extends RowSerde {

	@Override
	public void write(RowMeta rowMeta, Row row, DataOutputStream out) {
		// Only AbstractRow is accepted. Its values length must equal the field count, because read
		// sizes the mask from rowMeta.
		AbstractRow ar = (AbstractRow) row;
		Object[] values = ar.values();
		try {
			writeNullMask(values.length, values, out);
			for (int i = 0; i < values.length; i++) {
				if (values[i] != null) {
					// convert the value to the field's declared type before writing
					rowMeta.getFieldDataType(i).write(
							DataType.convertValue(rowMeta.getFieldDataType(i), values[i]), out);
				}
			}
		} catch (IOException e) {
			throw new AlgoException(e);
		}
	}

	@Override
	public Row read(RowMeta rowMeta, DataInputStream in) {
		try {
			int len = rowMeta.getFieldCount();
			boolean nullMask[] = new boolean[len];
			readIntoNullMask(len, in, nullMask);

			Object[] values = new Object[len];
			for (int i = 0; i < values.length; i++) {
				if (!nullMask[i]) {
					values[i] = rowMeta.getFieldDataType(i).read(in);
				}
			}
			return RowFactory.createRow(rowMeta, values, false);
		} catch (IOException e) {
			throw new AlgoException(e);
		}
	}

	/**
	 * write null mask bytes into output stream
	 * 
	 * @param len
	 *            number of field
	 * @param values
	 *            fields
	 * @param target
	 *            output stream
	 * @throws IOException
	 *             exception
	 */
	public static void writeNullMask(int len, Object[] values, DataOutputStream target) throws IOException {
		// write null mask
		int b = 0;
		int bytePos = 0;
		int fieldPos = 0;
		int numPos = 0;

		// The first field lands in the high bit: [null, x, null] gives 101, shifted by 5 to 0xA0.
		// With no fields, no bytes are written.
		while (fieldPos < len) {
			b = 0;
			bytePos = 0;
			// The last byte covers the remainder: 10 fields give two bytes, the second holding 2
			// bits.
			numPos = Math.min(8, len - fieldPos);

			while (bytePos < numPos) {
				b <<= 1;
				// set bit if value is null
				if (values[fieldPos + bytePos] == null) {
					b |= 0x1;
				}
				bytePos++;
			}
			fieldPos += numPos;
			// shift bits if last byte is not completely filled
			b <<= (8 - bytePos);
			// write byte
			target.writeByte(b);
		}
	}

	/**
	 * read null mask bytes from input stream
	 * 
	 * @param len
	 *            number of field
	 * @param source
	 *            input stream
	 * @param nullMask
	 *            receives the null mask
	 * @throws IOException
	 *             exception
	 */
	public static void readIntoNullMask(int len, DataInputStream source, boolean[] nullMask) throws IOException {
		int b = 0;
		int bytePos = 0;
		int numPos = 0;
		int fieldPos = 0;

		while (fieldPos < len) {
			b = source.readUnsignedByte();
			bytePos = 0;
			numPos = Math.min(8, len - fieldPos);

			while (bytePos < numPos) {
				// Bits are read high bit first to match writeNullMask, and padding bits are
				// ignored.
				nullMask[fieldPos + bytePos] = (b & 0x80) > 0;
				b <<= 1;
				bytePos++;
			}
			fieldPos += numPos;
		}
	}

}
