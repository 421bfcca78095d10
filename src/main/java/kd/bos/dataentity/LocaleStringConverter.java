/*
 * A Commons BeanUtils converter that builds a LocaleString through TypesContainer and copies each
 * map entry into it as a string item; any other target type yields null.
 */
package kd.bos.dataentity;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

import org.apache.commons.beanutils.Converter;

public class LocaleStringConverter implements Converter {
	public <T> T convert(Class<T> type, Object value) {
		LocaleString instance = null;

		if (type == LocaleString.class) {
			instance = (LocaleString) TypesContainer.createInstance(type);
			Map<String, Object> mapValue = (Map) value;
			for (String key : mapValue.keySet()) {
				instance.setItem(key, mapValue.get(key).toString());
			}
		}
		return (T) instance;
	}
}
