/*
 * Serializes a data entity to XML with dom4j, writing either the whole entity or only how it
 * differs from a base entity. Serialize creates the document and calls WriteObject. WriteObject
 * has WriteObjectElement add the entity element, then writes each property by kind: simple values
 * as text or CDATA, complex values as nested objects, and collections as lists of items. In diff
 * mode, collections are matched with ListSync into edit, add and remove items, and wrapper
 * elements that end up with no child elements are removed. The fields serObjRef and isCDataRef are
 * scratch holders reused by every recursive call.
 */
package kd.bos.dataentity.serialization;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.DefaultSyncFunction;
import kd.bos.dataentity.IListSyncFunction;
import kd.bos.dataentity.ListSync;
import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.ILocaleValue;
import kd.bos.dataentity.exception.ORMDesignException;
import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.metadata.DataEntityTypeFlag;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;
import kd.bos.dataentity.utils.StringUtils;

import org.dom4j.Branch;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

final class DcxmlSerializerWriteImplement extends DcSerializerWrite
{
	/**
	 * Passed to OutputFormat.setNewlines on each Serialize call, so it must be set before
	 * Serialize is called.
	 */
	private boolean newlines;
	public boolean isNewlines()
	{
		return newlines;
	}
	public void setNewlines(boolean newlines)
	{
		this.newlines = newlines;
	}

	/**
	 * Receives the element created by WriteObjectElement. WriteObject must read it at once,
	 * because nested WriteObject calls overwrite it.
	 */
	private RefObject<Element> serObjRef = new RefObject<>();
	/**
	 * Set by convertToString when a value must be written as CDATA. It is cleared before each
	 * conversion whose result it decides.
	 */
	private RefObject<Boolean> isCDataRef = new RefObject<>(false);

	/**
	 * Passed to OutputFormat.setIndent on each Serialize call.
	 */
	private boolean indent;
	public boolean isIndent() {
		return indent;
	}
	public void setIndent(boolean indent) {
		this.indent = indent;
	}
	
	
	public DcxmlSerializerWriteImplement(DcBinder binder, boolean serializeComplexProperty, boolean isLocaleValueFull)
	{
		super(binder, serializeComplexProperty, isLocaleValueFull);
	}

	/**
	 * Builds a fresh document, writes currentEntity as its root with a null action, and returns
	 * the XML text with trimmed text nodes. An IOException from writing is rethrown as
	 * OrmException.
	 */
	public final String Serialize(IDataEntityType dt, Object currentEntity, Object baseEntity)
	{
		Writer writer = new StringWriter();
		OutputFormat format = new OutputFormat();

		format.setIndent(indent);
		format.setNewlines(newlines);
		format.setTrimText(true);

		XMLWriter xmlWrite = new XMLWriter(writer, format);
		try
		{
			Document xmlDoc = DocumentHelper.createDocument();
			WriteObject(xmlDoc, dt, currentEntity, baseEntity, null);
			xmlWrite.write(xmlDoc);
			// Closing the StringWriter keeps its buffer, so toString below still returns the
			// output.
			writer.close();
			xmlWrite.close();
		}
		catch (IOException e)
		{
			throw new OrmException("Serialize.XMLWrite", e.getMessage(), e);
		}
		return writer.toString();
	}

	/**
	 * Writes one entity element under parentElement and returns it. The action is null for the
	 * root and for complex values, and ListAction_Edit or ListAction_Add for collection items.
	 * WriteObjectElement may swap currentEntityType for the binder's runtime type, and the
	 * returned type drives the property loops.
	 */
	private Element WriteObject(Branch parentElement, IDataEntityType currentEntityType, Object currentEntity,
			Object baseEntity, DcAction action)
	{
		if (currentEntity == null)
			throw new IllegalArgumentException("currentEntity");
		Element serObj = null;
		currentEntityType = WriteObjectElement(parentElement, currentEntityType, currentEntity, baseEntity, action,
				serObjRef);
		// This must be read before the property loops, because the nested WriteObject calls below
		// reuse serObjRef.
		serObj = serObjRef.argvalue;

		// In diff mode only properties that differ from baseEntity are written; otherwise every
		// property is written in full.
		if (shouldCompare(currentEntityType, baseEntity))
		{
			if (currentEntityType.getFlag() != DataEntityTypeFlag.Primitive)
				// 对于简单对象，已经在WriteObjectElement中处理过并且产生了一个
			{
				for (IDataEntityProperty p : currentEntityType.getProperties())
				{
					// When the binder is limited to database properties, db-ignored properties are
					// skipped in both modes.
					if (this._binder.getOnlyDbProperty() && p.isDbIgnore())
					{
						continue;
					}
					// Kinds are checked in the order simple, complex, collection. Complex
					// properties are written only when _serializeComplexProperty is set, and a
					// property of none of these kinds writes nothing.
					ISimpleProperty sp = p instanceof ISimpleProperty ? (ISimpleProperty) p : null;
					if (sp != null)
					{
						WriteSimpleProperties(serObj, sp, currentEntity, baseEntity);
						continue;
					}
					IComplexProperty cpx = p instanceof IComplexProperty ? (IComplexProperty) p : null;
					if (cpx != null && this._serializeComplexProperty)
					{
						WriteComplexProperties(serObj, cpx, currentEntity, baseEntity);
						continue;
					}
					ICollectionProperty cp = p instanceof ICollectionProperty ? (ICollectionProperty) p : null;
					if (cp != null)
					{
						WriteCollectionProperties(serObj, cp, currentEntityType, currentEntity, baseEntity);
						continue;
					}
				}
			}
		}

		else
			// empty時必須把所有數據寫到object，不用進行比較
		{
			if (currentEntityType.getFlag() == DataEntityTypeFlag.Primitive)
			{
				WritePrimitiveObject(currentEntityType, currentEntity);
			}
			else
			{
				for (IDataEntityProperty p : currentEntityType.getProperties())
				{
					if (this._binder.getOnlyDbProperty() && p.isDbIgnore())
					{
						continue;
					}
					ISimpleProperty sp = p instanceof ISimpleProperty ? (ISimpleProperty) p : null;
					if (sp != null)
					{
						WriteSimpleProperties_S(serObj, sp, currentEntity);
						continue;
					}
					IComplexProperty cpx = p instanceof IComplexProperty ? (IComplexProperty) p : null;
					if (cpx != null && this._serializeComplexProperty)
					{
						WriteComplexProperties_S(serObj, cpx, currentEntity);
						continue;
					}
					ICollectionProperty cp = p instanceof ICollectionProperty ? (ICollectionProperty) p : null;
					if (cp != null)
					{
						WriteCollectionProperties_S(serObj, cp, currentEntity);
						continue;
					}
				}
			}
		}
		return serObj;
	}

	private void WritePrimitiveObject(IDataEntityType dt, Object value)
	{

	}

	// 增加對象元素和屬性
	// 判斷對象是否以new來創建
	private IDataEntityType WriteObjectElement(Branch parentElement, IDataEntityType dt, Object entity,
			Object baseEntity, DcAction action, RefObject<Element> serObjRef)
	{
		// The binder's runtime type wins over the declared one, so a subtype item in a collection
		// is named and written by its own type.
		IDataEntityType newDt = _binder.getDataEntityType(entity);
		if (newDt != null && !newDt.equals(dt))
		{
			dt = newDt;
		}

		// Reached when neither the binder nor the caller supplies a type.
		if (dt == null)
		{
			throw new ORMDesignException(
					"??????",
					MessageFormat.format(
							ResManager.loadKDString("实体{0}必须实现IDataEntityBase才能进行序列化操作。",
									"002016030014035", SubSystemType.BOS), entity.getClass().getName()));
		}
		// The element name comes from the binder; WriteRemoveObject uses the same bindToName for
		// remove items.
		Element objElement = parentElement.addElement(_binder.bindToName(dt));
		serObjRef.argvalue = objElement;

		Map<String, String> attributes = _binder.getDataEntityAttributes(entity);
		if (attributes != null)
		{
			for (Map.Entry<String, String> attribute : attributes.entrySet())
			{
				objElement.addAttribute(attribute.getKey(), attribute.getValue());
			}
		}

		// The key string is computed only when the type has a primary key whose value is non-null;
		// otherwise pkValue stays null.
		ISimpleProperty pk = dt.getPrimaryKey();
		String pkValue = null;
		if (pk != null)
		{
			Object pkTemp = pk.getValue(entity);
			if (pkTemp != null)
			{
				pkValue = convertToString(pk, entity, pkTemp);
			}
		}

		// action为空且没有基准实体时，视为集合添加实体

		if (baseEntity == null && action == null)
		{
			// For example, the root written by Serialize with a null baseEntity, or a complex
			// value written by WriteComplexProperties_S, becomes an add.
			action = DcAction.ListAction_Add;
		}

		// Add items carry only the binder's attributes. Any other action, such as ListAction_Edit
		// from WriteEditObject, adds its action name and the key as oid. A null action with a base
		// entity (the root, or a diffed complex value) adds neither.
		if (action != null && !DcAction.ListAction_Add.equals(action))
		{
			objElement.addAttribute("action", action.getActionName());
			// Non-add actions require a non-empty key, but the assert checks this only when
			// assertions are enabled.
			assert (StringUtils.isNotEmpty(pkValue));
			objElement.addAttribute("oid", pkValue);
		}
		return dt;
	}

	/**
	 * Writes the property only if the getEqualsFunc for its type reports the current and base
	 * values as unequal; unchanged values produce no element.
	 */
	private void WriteSimpleProperties(Element serObj, ISimpleProperty property, Object currentEntity,
			Object baseEntity)
	{
		Object currentValue = property.getValue(currentEntity);
		Object baseValue = property.getValue(baseEntity);
		IBindEqualsFunc equalsFunc = getEqualsFunc(property.getPropertyType());
		if (!equalsFunc.equals(currentValue, baseValue))
		{
			Element propElement = serObj.addElement(property.getName());
			if (currentValue == null)
			{
				// 屬性值爲null
				propElement.addAttribute("action", DcAction.PropertyAction_SetNull.getActionName());
			}
			else if (!_binder.isSerializeDefaultValue() && !property.shouldSerializeValue(currentEntity))
			{
				// 屬性值是默認值，且設置不需要序列化默認值
				propElement.addAttribute("action", DcAction.PropertyAction_Reset.getActionName());
			}
			else
			{
				// isCDataRef is shared, so it is cleared before convertToString may set it.
				isCDataRef.argvalue = false;
				String valueToString = convertToString(property, currentEntity, currentValue, isCDataRef);
				if (isCDataRef.argvalue)
				{
					// A null string from convertToString becomes empty content.
					propElement.addCDATA(valueToString == null ? "" : valueToString);
				}
				else
				{
					propElement.addText(valueToString == null ? "" : valueToString);
				}
			}
		}
	}

	/**
	 * Full-write counterpart of WriteSimpleProperties; there is no base value to compare against.
	 */
	private void WriteSimpleProperties_S(Element serObj, ISimpleProperty property, Object entity)
	{
		// The binder may write the property itself; a true result means it did, and nothing more
		// is added.
		if (_binder.writeSimpleProperty(serObj, property, entity))
		{
			return;
		}
		// The property is skipped when defaults are not serialized and it reports that its value
		// need not be.
		if (_binder.isSerializeDefaultValue() || property.shouldSerializeValue(entity))
		{
			String valueToString = null;
			Element propElement = serObj.addElement(property.getName());
			Object value = property.getValue(entity);
			// Branch order matters: ILocaleValue is tested before Map and List, so a value
			// matching both takes a locale branch. Full locale values and Map or List values are
			// written as JSON text. A partial locale value is written as its item for the binder's
			// LCID.
			if (null == value)
			{
				propElement.addAttribute("action", DcAction.PropertyAction_SetNull.getActionName());
			}
			else if (value instanceof ILocaleValue && _isLocaleValueFull)
			{
				propElement.addText(SerializationUtils.toJsonString(value));
			}
			else if (value instanceof ILocaleValue)
			{
				valueToString = convertToString(property, entity, ((ILocaleValue) value).getItem(this._binder.getLCId()),
						isCDataRef);
				valueToString = valueToString == null ? "" : valueToString;
				propElement.addText(valueToString);
				
			}
			else if (value instanceof Map || value instanceof List)
			{
				propElement.addText(SerializationUtils.toJsonString(value));
			}
			else
			{
				isCDataRef.argvalue = false;
				valueToString = convertToString(property, entity, value, isCDataRef);
				valueToString = valueToString == null ? "" : valueToString;
				if (isCDataRef.argvalue)
				{
					propElement.addCDATA(valueToString);
				}
				else
				{
					propElement.addText(valueToString);
				}
			}
		}
	}

	/**
	 * A null current value with a non-null base writes a SetNull element; null with null writes
	 * nothing.
	 */
	private void WriteComplexProperties(Element serObj, IComplexProperty property, Object currentEntity,
			Object baseEntity)
	{
		Object currentValue = property.getValue(currentEntity);
		Object baseValue = property.getValue(baseEntity);
		if (currentValue == null)
		{
			if (baseValue != null)
			{
				Element propElement = serObj.addElement(property.getName());
				propElement.addAttribute("action", DcAction.PropertyAction_SetNull.getActionName());
			}
		}
		else
		{
			Element propElement = serObj.addElement(property.getName());
			// The child is diffed against baseValue with a null action, so it gets no action
			// attribute.
			Element childElement = WriteObject(propElement, property.getComplexType(), currentValue, baseValue, null);
			// If the child produced no property elements, nothing changed and the wrapper is
			// dropped; attributes alone do not keep it.
			if (childElement.elements().size() == 0)
			{
				serObj.remove(propElement);
			}
		}
	}

	/**
	 * Handles three cases. A null current value writes SetNull if a base list existed. A null base
	 * writes every current item as an add. When both are present, the items are synced into edit,
	 * add and remove entries.
	 */
	private void WriteCollectionProperties(final Element serObj, final ICollectionProperty property,
			final IDataEntityType currentEntityType, Object currentEntity, Object baseEntity)
	{
		final Object currentValue = property.getValue(currentEntity);
		final Object baseValue = property.getValue(baseEntity);
		if (currentValue == null)
		{
			if (baseValue != null) // value为null, base不为null时，需要置空集合
			{
				Element propElement = serObj.addElement(property.getName());
				propElement.addAttribute("action", DcAction.PropertyAction_SetNull.getActionName());
			}
		}
		else if (baseValue == null)
		{
			// 直接全部添加到Xml
			WriteCollectionProperty(serObj, property, currentValue);
		}
		else
		{
			// Builds the error-message prefix only when it is needed, for the type checks below
			// and for listItemEquatable.
			final ISupplier<String> getMessage = new ISupplier<String>()
			{
				@Override
				public String get()
				{
					return MessageFormat
							.format(ResManager.loadKDString("在序列化对象{0}的集合属性{1}时，", "002016030014038",
									SubSystemType.BOS), currentEntityType.getName(), property.getName());
				}
			};

			// Both values must be Lists; any other collection type is rejected with OrmException.
			final List<Object> currentList = currentValue instanceof List<?> ? (List<Object>) currentValue : null;
			if (currentList == null)
			{
				throw new OrmException("WriteCollectionProperties", getMessage.get()
								+ MessageFormat.format(ResManager.loadKDString("发现其(当前列表)属性的返回类型{0}不支持IEnumerable接口。",
										"002016030014041", SubSystemType.BOS), property.getPropertyType().getName()));
			}
			final List<Object> baseList = baseValue instanceof List<?> ? (List<Object>) baseValue : null;
			if (baseList == null)
			{
				throw new OrmException("WriteCollectionProperties", getMessage.get()
								+ MessageFormat.format(ResManager.loadKDString("发现其（基列表）属性的返回类型{0}不支持IEnumerable接口。",
										"002016030014044", SubSystemType.BOS), property.getPropertyType()
								.getName()));
			}

			// Added before syncing so the callbacks can append items into it, and dropped
			// afterwards if the sync wrote nothing.
			Element propElement = serObj.addElement(property.getName());

			// Callbacks for ListSync.Sync: update writes an edit item, add writes a full add item,
			// and remove writes a remove item carrying only its key. create returns the item
			// unchanged.
			IListSyncFunction<Object, Object> syncFunc = new DefaultSyncFunction<Object, Object>()
			{
				@Override
				public boolean equals(Object current, Object base)
				{
					return listItemEquatable(currentList, baseList, current, base, getMessage);
				}

				@Override
				public void update(Object current, Object base)
				{
					WriteEditObject(propElement, property.getItemType(), current, base);
				}

				@Override
				public void add(List<Object> collection, Object item)
				{
					WriteAddObject(propElement, property.getItemType(), item);
				}

				@Override
				public Object create(Object item)
				{
					return item;
				}

				@Override
				public void remove(List<Object> collection, Object item, int index)
				{
					WriteRemoveObject(propElement, item);
				}
			};
			ListSync.Sync(currentList, baseList, syncFunc, true);
			if (propElement.elements().size() == 0)
			{
				serObj.remove(propElement);
			}
		}
	}

	/**
	 * Writes the item with ListAction_Edit, so WriteObjectElement adds action and oid, then
	 * removes it again when no property changed.
	 */
	private void WriteEditObject(Element parentElement, IDataEntityType currentEntityType, Object currentEntity,
			Object baseEntity)
	{
		Element childElement = WriteObject(parentElement, currentEntityType, currentEntity, baseEntity,
				DcAction.ListAction_Edit);
		if (!IsNeedWrite(childElement))
		{
			parentElement.remove(childElement);
		}
	}

	/**
	 * Counts only child elements, so an item holding just action and oid attributes counts as
	 * empty.
	 */
	private boolean IsNeedWrite(Element val)
	{
		return val.elements().size() > 0; // 在edit或update是可能其下无属性元素
	}

	private void WriteAddObject(Element parentElement, IDataEntityType currentEntityType, Object currentEntity)
	{
		WriteObject(parentElement, currentEntityType, currentEntity, null, DcAction.ListAction_Add);
	}

	/**
	 * Writes only a key element. The item's type must resolve through the binder and have a
	 * primary key.
	 */
	private void WriteRemoveObject(Element parentElement, Object t)
	{
		IDataEntityType dt = this._binder.getDataEntityType(t);
		ISimpleProperty pk = dt.getPrimaryKey();
		Element item = parentElement.addElement(this._binder.bindToName(dt));
		item.addAttribute("action", DcAction.ListAction_Remove.getActionName());
		item.addAttribute("oid", convertToString(pk, t, pk.getValue(t)));
	}

	private void WriteCollectionProperties_S(Element serObj, ICollectionProperty property, Object entity)
	{
		WriteCollectionProperty(serObj, property, property.getValue(entity));
	}

	/**
	 * Writes every item as an add. A non-List value or an empty list writes nothing, not even an
	 * empty property element.
	 */
	private void WriteCollectionProperty(Element serObj, ICollectionProperty property, Object value)
	{
		final List<?> listValue = value instanceof List<?> ? (List<?>) value : null;
		if (listValue != null && listValue.size() > 0)
		{
			Element propElement = serObj.addElement(property.getName());
			for (Object item : listValue)
			{
				WriteObject(propElement, property.getItemType(), item, null, DcAction.ListAction_Add);
			}
		}
	}

	/**
	 * Full-write counterpart of WriteComplexProperties. A null value writes nothing. Otherwise the
	 * value is written with a null base and a null action, which WriteObjectElement turns into an
	 * add, and the wrapper is dropped when the child has no property elements.
	 */
	private void WriteComplexProperties_S(Element serObj, IComplexProperty property, Object entity)
	{
		Object value = property.getValue(entity);
		if (value != null)
		{
			Element propElement = serObj.addElement(property.getName());
			Element childElement = WriteObject(propElement, property.getComplexType(), value, null, null);
			if (childElement.elements().size() == 0)
			{
				serObj.remove(propElement);
			}
		}
	}
}
