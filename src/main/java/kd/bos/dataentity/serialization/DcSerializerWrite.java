package kd.bos.dataentity.serialization;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.ObjectUtils;

/**
 * Base of the XML and JSON writers: the binder, the output flags and value conversion. Values are
 * written so that DcSerializerReader.convertFromString reads them back: dates as epoch
 * milliseconds, enums by name, locale values as the text of the binder's locale.
 */
abstract class DcSerializerWrite {
	private static final IBindEqualsFunc nullSafeEquals = new IBindEqualsFunc() {
		@Override
		public boolean equals(Object value1, Object value2) {
			return ObjectUtils.nullSafeEquals(value1, value2);
		}
	};

	protected DcBinder _binder;
	protected boolean _serializeComplexProperty;
	protected boolean _isLocaleValueFull;

	public DcSerializerWrite(DcBinder binder, boolean serializeComplexProperty, boolean isLocaleValueFull) {
		_binder = binder;
		_serializeComplexProperty = serializeComplexProperty;
		_isLocaleValueFull = isLocaleValueFull;
	}

	/**
	 * Only differences from a base entity are written when there is one.
	 */
	protected boolean shouldCompare(IDataEntityType dt, Object baseEntity) {
		return baseEntity != null;
	}

	protected IBindEqualsFunc getEqualsFunc(Class<?> propertyType) {
		return nullSafeEquals;
	}

	protected String convertToString(ISimpleProperty property, Object entity, Object value) {
		return convertToString(property, entity, value, new RefObject<Boolean>(false));
	}

	/**
	 * Sets isCData for text holding markup characters.
	 */
	protected String convertToString(ISimpleProperty property, Object entity, Object value, RefObject<Boolean> isCData) {
		if (value == null) {
			return null;
		}
		if (value instanceof ILocaleValue) {
			value = ((ILocaleValue<?>) value).getItem(_binder.getLCId());
			if (value == null) {
				return null;
			}
		}
		if (value instanceof Date) {
			return String.valueOf(((Date) value).getTime());
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		if (value instanceof Enum) {
			return ((Enum<?>) value).name();
		}
		String text = value.toString();
		if (text.indexOf('<') >= 0 || text.indexOf('>') >= 0 || text.indexOf('&') >= 0) {
			isCData.argvalue = true;
		}
		return text;
	}

	/**
	 * Collection items match when their primary key values are equal; a new item without a key
	 * matches nothing.
	 */
	protected boolean listItemEquatable(List<Object> currentList, List<Object> baseList, Object current, Object base,
			ISupplier<String> getMessage) {
		ISimpleProperty pk = _binder.getDataEntityType(current).getPrimaryKey();
		if (pk == null) {
			throw new OrmException("listItemEquatable", getMessage.get() + "集合元素类型没有主键，无法比较集合元素。");
		}
		Object currentOid = pk.getValue(current);
		return currentOid != null && currentOid.equals(pk.getValue(base));
	}
}
