/*
 * Tells Flink how to handle RowX records with the given field data types: arity and field count
 * are the number of types, serializers come from RowXSerializer and comparators from
 * FieldComparator. Two infos are equal when their data type arrays match element by element.
 */
package kd.bos.algox.flink.type;

import java.util.Arrays;

import kd.bos.algo.DataType;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.OrderItem;
import kd.bos.algox.RowX;

import org.apache.flink.api.common.ExecutionConfig;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.common.typeutils.TypeComparator;
import org.apache.flink.api.common.typeutils.TypeSerializer;

/**
 * Flink type of a RowX whose fields have the given data types.
 */
public class RowXTypeInfo extends TypeInformation<RowX> {
	private static final long serialVersionUID = 1L;
	private final DataType[] dataTypes;

	public RowXTypeInfo(DataType[] dataTypes) {
		this.dataTypes = dataTypes;
	}

	/**
	 * rowMeta is not used; the arity comes from dataTypes.
	 */
	public TypeSerializer<RowX> createSerializer(RowMeta rowMeta) {
		return new RowXSerializer(dataTypes.length);
	}

	/**
	 * Compares rows on the fields the order items name, in their directions.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public TypeComparator<RowX> createComparator(RowMeta rowMeta, OrderItem[] orderItems) {
		// Example: with items b descending then a ascending, if getFieldIndex gives b 1 and a 0,
		// keyIndexes is [1, 0] and ascending is [false, true].
		int[] keyIndexes = new int[orderItems.length];
		boolean[] ascending = new boolean[orderItems.length];
		for (int i = 0; i < orderItems.length; i++) {
			keyIndexes[i] = rowMeta.getFieldIndex(orderItems[i].expr);
			ascending[i] = orderItems[i].asc;
		}
		// Raw cast, because FieldComparator is a TypeComparator<Object>.
		return (TypeComparator) new FieldComparator(keyIndexes, ascending);
	}

	@Override
	public boolean isBasicType() {
		return false;
	}

	@Override
	public boolean isTupleType() {
		return false;
	}

	@Override
	public int getArity() {
		return dataTypes.length;
	}

	@Override
	public int getTotalFields() {
		return dataTypes.length;
	}

	@Override
	public Class<RowX> getTypeClass() {
		return RowX.class;
	}

	@Override
	public boolean isKeyType() {
		// Lets Flink use whole rows as grouping and sort keys.
		return true;
	}

	@Override
	public TypeSerializer<RowX> createSerializer(ExecutionConfig config) {
		return new RowXSerializer(dataTypes.length);
	}

	@Override
	public String toString() {
		return "RowX" + Arrays.toString(dataTypes);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof RowXTypeInfo && Arrays.equals(dataTypes, ((RowXTypeInfo) obj).dataTypes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(dataTypes);
	}

	@Override
	public boolean canEqual(Object obj) {
		return obj instanceof RowXTypeInfo;
	}
}
