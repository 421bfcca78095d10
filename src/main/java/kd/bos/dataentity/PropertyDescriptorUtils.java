package kd.bos.dataentity;

import java.lang.reflect.Method;

import org.apache.commons.beanutils.ConvertUtils;

import kd.bos.dataentity.entity.DefaultValueAttribute;

/**
 * Reflection helpers for CLR entity properties: the declared default value and the
 * shouldSerialize method of a property.
 */
public class PropertyDescriptorUtils {

	/**
	 * The public no-argument method "shouldSerialize" + property name that returns boolean, or
	 * null when the class has none.
	 */
	public static Method getShouldSerializeMethod(Class<?> type, String propertyName) {
		try {
			Method method = type.getMethod("shouldSerialize" + propertyName);
			if (method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class) {
				return method;
			}
		} catch (NoSuchMethodException e) {
			// no such method
		}
		return null;
	}

	/**
	 * Reads the DefaultValueAttribute of the getter, converted to the getter's return type.
	 * Returns false, leaving the holder untouched, when the getter has none.
	 */
	public static boolean tryGetDefaultValue(Method readMethod, RefObject<Object> defaultValue) {
		DefaultValueAttribute attribute = readMethod.getAnnotation(DefaultValueAttribute.class);
		if (attribute == null) {
			return false;
		}
		Class<?> type = readMethod.getReturnType();
		defaultValue.argvalue = type == String.class ? attribute.value() : ConvertUtils.convert(attribute.value(), type);
		return true;
	}
}
