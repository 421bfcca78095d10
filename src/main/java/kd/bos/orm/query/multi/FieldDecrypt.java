/*
 * Chooses a converter that decodes a stored value with Encrypters. TextProp properties and their
 * subclasses decode to a String, and every other simple property decodes to a BigDecimal. Blank
 * input skips decoding and yields "" or zero.
 */
package kd.bos.orm.query.multi;

import java.math.BigDecimal;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.QueryMeta;
import kd.bos.encrypt.Encrypters;

public class FieldDecrypt {
	private static final BigDecimal zero = new BigDecimal("0");
	private static final QueryMeta.Converter textConverter = new QueryMeta.Converter() {
		@Override
		public Object convert(Object value) {
			if (StringUtils.isBlank(value)) {
				return "";
			}
			return Encrypters.decode(String.valueOf(value));
		}
	};

	private static final QueryMeta.Converter amountConverter = new QueryMeta.Converter() {
		@Override
		public Object convert(Object value) {
			if (StringUtils.isBlank(value)) {
				return zero;
			}
			// The decoded text is parsed as a decimal, so it must be numeric or
			// NumberFormatException is thrown.
			return new BigDecimal(Encrypters.decode(String.valueOf(value)));
		}
	};
	/**
	 * TextProp is looked up by name on first use of get; if it cannot be found the
	 * RuntimeException surfaces as an initializer error.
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
		// isAssignableFrom also matches subclasses of TextProp.
		if (ClassHolder.textPropCls.isAssignableFrom(p.getClass())) {
			return textConverter;
		} else {
			return amountConverter;
		}
	}

}
