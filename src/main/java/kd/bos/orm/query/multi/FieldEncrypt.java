/*
 * Chooses a converter that encodes a value with Encrypters. TextProp properties and their
 * subclasses get an encoded String, and every other simple property gets the encoded text parsed
 * as a BigDecimal. Blank input skips encoding and yields "" or zero.
 */
package kd.bos.orm.query.multi;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.QueryMeta;
import kd.bos.encrypt.Encrypters;

public class FieldEncrypt {
	private static final BigDecimal zero = new BigDecimal("0");
	private static final QueryMeta.Converter textConverter = new QueryMeta.Converter() {
		@Override
		public Object convert(Object value) {
			if (StringUtils.isBlank(value)) {
				return "";
			}
			return Encrypters.encode(String.valueOf(value));
		}
	};

	private static final QueryMeta.Converter amountConverter = new QueryMeta.Converter() {
		@Override
		public Object convert(Object value) {
			if (StringUtils.isBlank(value)) {
				return zero;
			}
			// The encoded text is parsed as a decimal, so it must be numeric or
			// NumberFormatException is thrown.
			return new BigDecimal(Encrypters.encode(String.valueOf(value)));
		}
	};
	/**
	 * TextProp is resolved by name on first use of get; a missing class fails initialization with
	 * a RuntimeException.
	 */
	static class ClassHolder{
		private static Class textPropCls;
		static {
			try {
				textPropCls = Class.forName("kd.bos.entity.property.TextProp");
			} catch (ClassNotFoundException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static QueryMeta.Converter get(ISimpleProperty p) {
		if (ClassHolder.textPropCls.isAssignableFrom(p.getClass())) {
			return textConverter;
		} else {
			return amountConverter;
		}
	}

}
