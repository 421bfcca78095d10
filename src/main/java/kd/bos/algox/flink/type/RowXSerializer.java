/*
 * Flink moves and spills RowX records through it. serialize writes an int field count, then for
 * each value a tag byte from the constants below followed by its payload; deserialize reads the
 * count and switches on each tag to rebuild the value, so both must agree on tags and payload
 * layouts. arity only sizes createInstance and decides equality, since the stream carries each
 * row's own length. Copies and reads always build new RowX objects and ignore any reuse instance.
 */
package kd.bos.algox.flink.type;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;

import kd.bos.algox.RowX;

import org.apache.flink.api.common.typeutils.TypeSerializer;
import org.apache.flink.api.common.typeutils.TypeSerializerSnapshot;
import org.apache.flink.core.memory.DataInputView;
import org.apache.flink.core.memory.DataOutputView;
import org.apache.flink.types.StringValue;
import org.apache.flink.util.InstantiationUtil;

/**
 * Writes a RowX as its field count and each value behind a type tag; values of other classes go
 * through Java serialization.
 */
public class RowXSerializer extends TypeSerializer<RowX> {
	private static final long serialVersionUID = 1L;
	/**
	 * Each value's tag in the stream; serialize and deserialize must use the same number for every
	 * type.
	 */
	private static final byte NULL = 0, INTEGER = 1, LONG = 2, DOUBLE = 3, BIGDECIMAL = 4, STRING = 5, BOOLEAN = 6,
			DATE = 7, OBJECT = 8;
	private final int arity;

	public RowXSerializer(int arity) {
		this.arity = arity;
	}

	@Override
	public boolean isImmutableType() {
		return false;
	}

	@Override
	public TypeSerializer<RowX> duplicate() {
		// Returns the same instance; its only field, arity, is final.
		return this;
	}

	@Override
	public RowX createInstance() {
		return new RowX(arity);
	}

	@Override
	public RowX copy(RowX from) {
		// Array clone is shallow: the new row gets its own array but shares mutable field values
		// such as Dates.
		return new RowX(from.values().clone());
	}

	@Override
	public RowX copy(RowX from, RowX reuse) {
		return copy(from);
	}

	@Override
	public int getLength() {
		// -1 marks variable-length records.
		return -1;
	}

	@Override
	public void serialize(RowX record, DataOutputView target) throws IOException {
		target.writeInt(record.size());
		for (Object v : record.values()) {
			if (v == null) {
				target.writeByte(NULL);
			} else if (v instanceof Integer) {
				target.writeByte(INTEGER);
				target.writeInt((Integer) v);
			} else if (v instanceof Long) {
				target.writeByte(LONG);
				target.writeLong((Long) v);
			} else if (v instanceof Double) {
				target.writeByte(DOUBLE);
				target.writeDouble((Double) v);
			} else if (v instanceof BigDecimal) {
				target.writeByte(BIGDECIMAL);
				// toString keeps the scale, which new BigDecimal(String) restores, so 1.50 comes
				// back as 1.50 and not 1.5.
				StringValue.writeString(v.toString(), target);
			} else if (v instanceof String) {
				target.writeByte(STRING);
				StringValue.writeString((String) v, target);
			} else if (v instanceof Boolean) {
				target.writeByte(BOOLEAN);
				target.writeBoolean((Boolean) v);
			} else if (v.getClass() == Date.class) {
				target.writeByte(DATE);
				target.writeLong(((Date) v).getTime());
			} else {
				// Any other class, such as Short or Float, is Java-serialized behind an int
				// length, so it must be Serializable.
				target.writeByte(OBJECT);
				byte[] bytes = InstantiationUtil.serializeObject(v);
				target.writeInt(bytes.length);
				target.write(bytes);
			}
		}
	}

	@Override
	public RowX deserialize(DataInputView source) throws IOException {
		Object[] values = new Object[source.readInt()];
		for (int i = 0; i < values.length; i++) {
			switch (source.readByte()) {
			case INTEGER:
				values[i] = source.readInt();
				break;
			case LONG:
				values[i] = source.readLong();
				break;
			case DOUBLE:
				values[i] = source.readDouble();
				break;
			case BIGDECIMAL:
				values[i] = new BigDecimal(StringValue.readString(source));
				break;
			case STRING:
				values[i] = StringValue.readString(source);
				break;
			case BOOLEAN:
				values[i] = source.readBoolean();
				break;
			case DATE:
				values[i] = new Date(source.readLong());
				break;
			case OBJECT:
				byte[] bytes = new byte[source.readInt()];
				source.readFully(bytes);
				try {
					// Classes resolve through the thread's context class loader; a missing class
					// surfaces as an IOException.
					values[i] = InstantiationUtil.deserializeObject(bytes, Thread.currentThread().getContextClassLoader());
				} catch (ClassNotFoundException e) {
					throw new IOException(e);
				}
				break;
			default:
				// The NULL tag lands here and has no payload to read.
				values[i] = null;
			}
		}
		return new RowX(values);
	}

	@Override
	public RowX deserialize(RowX reuse, DataInputView source) throws IOException {
		return deserialize(source);
	}

	@Override
	public void copy(DataInputView source, DataOutputView target) throws IOException {
		// Decodes and re-encodes because a record's byte length is only known by walking its tags.
		serialize(deserialize(source), target);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof RowXSerializer && ((RowXSerializer) obj).arity == arity;
	}

	@Override
	public int hashCode() {
		return arity;
	}

	/**
	 * Rows are not kept in savepoints.
	 */
	@Override
	public TypeSerializerSnapshot<RowX> snapshotConfiguration() {
		throw new UnsupportedOperationException("RowX serializer has no snapshot.");
	}
}
