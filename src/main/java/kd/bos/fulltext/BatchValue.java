/*
 * Pairs an entity's primary key with the field values that ESStorage writes as one document under
 * that key.
 */
package kd.bos.fulltext;

/**
 * 全文索引中一个实体（主键）的各字段值。
 */
public class BatchValue {
	private Object pk;
	private PropertyValue[] values;

	public BatchValue(Object pk, PropertyValue[] values) {
		this.pk = pk;
		this.values = values;
	}

	public Object getPk() {
		return pk;
	}

	public PropertyValue[] getValues() {
		return values;
	}
}
