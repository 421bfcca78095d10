package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

/**
 * Marker property the ORM looks up by name: a text field (FieldEncrypt, FieldDecrypt).
 */
public class TextProp extends DynamicSimpleProperty {

	public TextProp() {
	}

	public TextProp(String name, Class<?> propertyType, Object defaultValue) {
		super(name, propertyType, defaultValue);
	}
}
