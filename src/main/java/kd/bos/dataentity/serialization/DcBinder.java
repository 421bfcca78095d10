package kd.bos.dataentity.serialization;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Element;

import kd.bos.dataentity.entity.IDataEntityBase;
import kd.bos.dataentity.exception.SerializationException;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * Binds element names to entity types and back, and lets a subclass take over parts of reading
 * and writing. The hooks here change nothing: values are read and written the standard way, in
 * locale "zh-CN", leaving default values and non-database properties as the serializer decides.
 */
public abstract class DcBinder {
	private static final Map<String, Class<?>> primitiveTypes = new HashMap<String, Class<?>>();

	static {
		primitiveTypes.put("string", String.class);
		primitiveTypes.put("int", Integer.class);
		primitiveTypes.put("integer", Integer.class);
		primitiveTypes.put("long", Long.class);
		primitiveTypes.put("boolean", Boolean.class);
		primitiveTypes.put("double", Double.class);
		primitiveTypes.put("decimal", BigDecimal.class);
		primitiveTypes.put("bigdecimal", BigDecimal.class);
		primitiveTypes.put("date", Date.class);
		primitiveTypes.put("datetime", Date.class);
	}

	private String lcId = "zh-CN";

	/**
	 * The class of a primitive type name given in lower case; String for an unknown name.
	 */
	public static Class<?> getPrimitiveType(String name) {
		Class<?> type = primitiveTypes.get(name);
		return type == null ? String.class : type;
	}

	/**
	 * Null when no type is bound to the element.
	 */
	public abstract IDataEntityType tryBindToType(String elementName, Map<String, String> attributes);

	public IDataEntityType bindToType(String elementName, Map<String, String> attributes) {
		return tryBindToType(elementName, attributes);
	}

	public String bindToName(IDataEntityType dt) {
		return dt == null ? null : dt.getName();
	}

	/**
	 * Null for an object that is not a data entity.
	 */
	public IDataEntityType getDataEntityType(Object entity) {
		if (entity instanceof IDataEntityBase) {
			return ((IDataEntityBase) entity).getDataEntityType();
		}
		return null;
	}

	public Object createInstance(IDataEntityType dt) {
		return dt.createInstance();
	}

	/**
	 * Extra attributes written on an entity's element; none here.
	 */
	public Map<String, String> getDataEntityAttributes(Object entity) {
		return null;
	}

	public String getLCId() {
		return lcId;
	}

	public void setLCId(String value) {
		lcId = value;
	}

	public boolean isIgnoreCase() {
		return false;
	}

	public boolean isSerializeDefaultValue() {
		return false;
	}

	public boolean getOnlyDbProperty() {
		return false;
	}

	public ISetValueAction bindReadAction(Class<?> propertyType, ISetValueAction action) {
		return action;
	}

	public ISetJsonValueAction bindJSONReadAction(Class<?> propertyType, ISetJsonValueAction action) {
		return action;
	}

	/**
	 * True when the binder has read the property itself.
	 */
	public boolean readSimpleProperty(ISimpleProperty property, Element element, Object entity) {
		return false;
	}

	/**
	 * True when the binder has written the property itself.
	 */
	public boolean writeSimpleProperty(Element parentElement, ISimpleProperty property, Object entity) {
		return false;
	}

	public void afterWriteJsonObject(Object currentEntity, Object baseEntity, Map<String, Object> serObj) {
	}

	/**
	 * Every serialization error is thrown, ignorable ones included.
	 */
	public void ThrowException(SerializationException e) {
		throw e;
	}
}
