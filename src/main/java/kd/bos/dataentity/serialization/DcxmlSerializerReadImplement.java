/*
 * Reads an entity graph back from a dom4j XML tree, steered by data entity type metadata and a
 * DcBinder. ReadElement resolves or creates the entity for an element, and readPropertys applies
 * any templates named in its style attribute and then walks the child elements. Each child is sent
 * to the simple, complex or collection reader according to the kind of property it names. A
 * child's action attribute chooses how the value is applied, so the XML can describe edits to an
 * existing entity as well as new objects. Entities that implement ISupportInitialize are put into
 * init mode and stacked as they are reached, and EndInitialize must be called after reading to
 * finish them. Simple values go through per-type set-value actions that are built once and cached,
 * and collection items are matched to existing ones by comparing an oid against the item type's
 * primary key.
 */
package kd.bos.dataentity.serialization;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.ISupportInitialize;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.exception.SerializationException.SerializationExceptionData;
import kd.bos.dataentity.metadata.DataEntityTypeFlag;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.SimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

import org.apache.commons.beanutils.ConvertUtils;
import org.dom4j.Attribute;
import org.dom4j.Element;

// xml反序列化对象实现。
final class DcxmlSerializerReadImplement extends DcSerializerReader {

    /**
     * Keyed by the declared property type and filled lazily by GetSetValueAction, so each type's
     * action is built and passed through the binder only once per reader.
     */
    protected HashMap<Class<?>, ISetValueAction> _setValueActionsCache = new HashMap<Class<?>, ISetValueAction>();

    /**
     * Templates used to expand the style attribute; while this is null, readPropertys does no
     * style lookup at all.
     */
    private java.util.List<XMLTemplate> _styles;

    /**
     * When true, added collection items are appended without checking whether an item with the
     * same primary key already exists.
     */
    private boolean _colloctionIgnorePKValue;

    /**
     * Leaves _colloctionIgnorePKValue false, so added collection items are de-duplicated by
     * primary key.
     */
    public DcxmlSerializerReadImplement(DcBinder binder,boolean isLocaleValueFull) {
        super(binder,isLocaleValueFull);
    }

    /**
     * This constructor recreates the per-type cache of set-value actions that simple properties
     * are read through.
     */
    public DcxmlSerializerReadImplement(DcBinder binder, boolean colloctionIgnorePKValue,boolean isLocaleValueFull) {
        this(binder,isLocaleValueFull);
        _setValueActionsCache = new HashMap<Class<?>, ISetValueAction>();

        _colloctionIgnorePKValue = colloctionIgnorePKValue;
    }

    /**
     * The list order is the order in which templates are applied, so a later template overwrites
     * values set by an earlier one for the same style name.
     */
    public void setTemplate(List<XMLTemplate> styles) {
        _styles = styles;
    }
    
    // region 反序列化入口

    private RefObject<Object> findItemRef = new RefObject<Object>();

    // 返回XML表达的实体，entity 为 null 时会在反序列化时创建。
    public Object ReadElement(Element element, IDataEntityType dt, Object entity) {
        // dtName and dtProperties record the caller's type before dt is replaced and are used only
        // in the error message below; "?" stands for a null type.
        String dtName="?";
        String dtProperties="not null";
        if(dt != null){
            dtName = dt.getName();
            if(dt.getProperties() == null){
                dtProperties = "null";
            }
        }
        // With no entity, the type is bound from the element name and attributes, and an instance
        // is created unless the type is primitive. With an entity, the entity's own runtime type
        // replaces the dt argument.
        if (entity == null)
        {
            dt = BindToType(element, dt);

            if (dt != null && dt.getFlag() != DataEntityTypeFlag.Primitive)
            {
                entity = _binder.createInstance(dt);
            }
        }
        else
        {
            dt = GetDataEntityType(entity);
        }
        // 类型没有属性定义且与传入类型名称不一致时报错
        if(dt != null && StringUtils.isNotBlank(dtName) && dt.getProperties() == null){
        	// A type without properties is accepted only when its name matches the requested name
        	// ignoring case, e.g. requested "Foo" and bound "foo". Any other name raises an
        	// exception that includes the element and the whole document XML.
        	if (dtName.equalsIgnoreCase(dt.getName())){
        		
        	}else{
        		throw new KDException("element:"+element.asXML()+
            			"dt.name："+dt.getName()+
            			" dtName:"+dtName+
            			" dtProperties:"+dtProperties+
            			" xml:"+element.getDocument().asXML());
        	}
        }

        // Push runs before any property is read, so beginInit precedes every setter. For a
        // primitive type entity is still null here, so nothing is pushed.
        Push(entity);
        // An element with no content and no attributes returns the entity unchanged: a fresh
        // instance, the one passed in, or null for a primitive.
        if (element.hasContent() || element.attributeCount() > 0)
        {
            if (dt.getFlag() == DataEntityTypeFlag.Primitive)
            {
                String valueStr = element.getStringValue();
				// A primitive element converts its whole text to the Java type mapped from the
				// lower-cased type name through ConvertUtils; a String type keeps the text exactly
				// as written.
				Class<?> type = DcBinder.getPrimitiveType(dt.getName().toLowerCase());
				if (type != String.class) {
					entity = ConvertUtils.convert(valueStr, type);
				} else {
					entity = valueStr;
				}
            }
            else
            {
                readPropertys(element, dt, entity);
            }
        }
        return entity;
    }
    // endregion

    // region 属性设置
    private void readPropertys(Element element, IDataEntityType dt, Object entity)
    {
        // Styles are applied before the element's own children, so values written inline override
        // template values. For every comma-separated style name, each template is searched with
        // the binder's locale switched to that template's locale. For example, style="a,b" with
        // two templates makes up to four recursive reads. The binder's locale is then put back to
        // its earlier value.
        if (_styles != null)
        {
            String styleId = element.attributeValue("style");

            if (styleId != null)
            {
                String lcid = _binder.getLCId();

                String[] styleNames = styleId.split(",");
                for (String styleName : styleNames)
                {
                    for (XMLTemplate template : _styles)
                    {
                        _binder.setLCId(template.getLocaleId());
                        Element style = template.getStyles().get(styleName);

                        if (style != null)
                        {
                            readPropertys(style, dt, entity);
                        }
                    }
                }

                _binder.setLCId(lcid);
            }
        }

        IDataEntityProperty property = null;
		Iterator<?> it = element.elementIterator();
		while (it.hasNext()) {
			Element propElement = (Element) it.next();
			if (propElement == null)
			{
				throw new KDException("propElement=null");
			}
			// 实体中没有属性定义时，提示该属性
			if (dt != null && dt.getProperties() != null) {
				// Child element names are looked up as property names; a name the type does not
				// define gives null, and that child is skipped without an error.
				property = dt.getProperties().get(propElement.getName());
			} else {
				String msg = "";
				if (dt == null) {
					msg = "dt==null";
				} else if (dt.getProperties() == null) {
					String dtname = "";
					if (StringUtils.isNotBlank(dt.getName())) {
						dtname = dt.getName();
					}
					msg = " error info:  dt.name=" + dtname + ",dt.getProperties()==null";

				}
				throw new KDException(BosErrorCode.nullError, new Object[] { msg + ",节点xml:" + propElement.asXML()
						+ "当前节点text：" + propElement.getText() });
			}

			// Each reader returns false only when it receives null, meaning the property is not of
			// its kind. So the chain tries simple, then complex, then collection, and a property
			// of none of these kinds is reported as an ignorable error.
			if (property != null) {
				if (ReadSimpleProperty(property instanceof ISimpleProperty ? (ISimpleProperty) property : null, propElement, entity)) {
					continue;
				}
				if (ReadComplexProperty(property instanceof IComplexProperty ? (IComplexProperty) property : null, propElement, entity)) {
					continue;
				}
				if (ReadCollectionProperty( property instanceof ICollectionProperty ? (ICollectionProperty) property : null, propElement, entity)) {
					continue;
				}

				SerializationExceptionData exData = new SerializationExceptionData();

				exData.setCanIgnore(true);

				throwXmlException("??????",
						MessageFormat.format(
								ResManager.loadKDString("XML节点中出现的属性{0}，必须是简单属性、复杂或集合属性的一种。", 
										"014009000001739", SubSystemType.SL),
								property.getName()),
						element.getName(), exData, null);
			}
		}
    }

    // region 属性读取
    private void Push(Object entity) {
        // The entity stays in init mode until EndInitialize pops it. Nested entities read later
        // sit above their parents on the stack.
        ISupportInitialize obj = entity instanceof ISupportInitialize ? (ISupportInitialize) entity : null;
        if (obj != null) {
            obj.beginInit();
            _supportInitializeObjects.push(obj);
        }
    }

    class KDPropertyException extends KDException {
        public KDPropertyException(String message) {
            super(message);
        }
    }

    /**
     * The binder gets the first chance to read the property itself; if it does, the action
     * attribute is never consulted. Otherwise the action defaults to setvalue. For a non-null
     * property the result is always true.
     */
    private boolean ReadSimpleProperty(ISimpleProperty property, Element propElement, Object entity) {
        if (property == null) {
            return false;
        }

        if (_binder.readSimpleProperty(property, propElement, entity)) {
            return true;
        }

        String action = GetAttributeValue(propElement, "action", "setvalue");

        DoSimplePropertyAction(action, property, propElement, entity);

        return true;
    }

    /**
     * The setvalue action uses the cached action for the property type. Any runtime failure is
     * reported as ignorable, with the property name, its type, the raw text and the cause.
     */
    private void DoSimplePropertyAction(String action, ISimpleProperty property, Element propElement, Object entity) {
        if ("setvalue".equals(action)) {
            try {
                ISetValueAction setValueAction = GetSetValueAction(property.getPropertyType());

                setValueAction.apply(property, propElement, entity);
            } catch (RuntimeException ex) {
                SerializationExceptionData exData = new SerializationExceptionData();

                exData.setCanIgnore(true);

                throwXmlException("??????",
                        String.format(ResManager.loadKDString("在赋值%s:%s的值'%s'时失败，%s", "014009000001740", SubSystemType.SL),
                                property.getName(),
                                property.getPropertyType().getName(), propElement.getStringValue(), ex.getMessage()),
                        propElement.asXML(), exData, ex);
            }
        } else if ("reset".equals(action)) {
            // For a locale string, reset works as follows. A null value is reset. For a
            // SimpleProperty under a locale other than zh-CN, only that locale's item is
            // overwritten with the zh-CN text; under zh-CN the whole value is reset. A non-null
            // value on any other property class is left as it is.
            if (ILocaleString.class.isAssignableFrom(property.getPropertyType())) {
                ILocaleString lv = (ILocaleString) property.getValue(entity);

                if (lv == null) {
                    property.resetValue(entity);
                } else {
                    if (property instanceof SimpleProperty)
                    {
                        String lcid = _binder.getLCId(); // 当前预设语言值
                        if (!"zh-CN".equals(lcid)) // 当前预设值非中文

                        {
                            lv.setItem(lcid, lv.getItem("zh-CN"));
                        } else {
                            property.resetValue(entity);
                        }
                    }
                }
            } else {
                property.resetValue(entity);
            }
        } else if ("setnull".equals(action)) {
            try {
                // Unlike the complex setnull action, this assigns null directly, and a setter
                // failure is reported as ignorable.
                property.setValue(entity, null);
            } catch (RuntimeException ex) {
                SerializationExceptionData exData = new SerializationExceptionData();

                exData.setCanIgnore(true);

                throwXmlException("??????",
                        MessageFormat.format(
                                ResManager.loadKDString("在赋值{0}:{1}的值 Null 时失败，{2}", "014009000001741",
                                        SubSystemType.SL),
                                property.getName(), property.getPropertyType().getName(), ex.getMessage()),
                        propElement.getName(), exData, ex);
            }
        } else {
            SerializationExceptionData exData = new SerializationExceptionData();

            exData.setCanIgnore(true);

            throwXmlException("??????",
                    MessageFormat.format(ResManager.loadKDString("不能识别的属性操作符{0}", "014009000001742", SubSystemType.SL),
                            action),
                    propElement.getName(), exData, null);
        }
    }

    /**
     * The action defaults to edit, and the result is always true for a non-null complex property.
     */
    private boolean ReadComplexProperty(IComplexProperty property, Element propElement, Object entity) {
        if (property == null) {
            return false;
        }

        String action = GetAttributeValue(propElement, "action", "edit");

        DoComplexPropertyAction(action, property, propElement, entity);

        return true;
    }

    private void DoComplexPropertyAction(String action, IComplexProperty property, Element propElement, Object entity) {
        if ("edit".equals(action)) {
            // Only the first child element is read, recursively, into the current value, which is
            // created when null; any further children are ignored. The result is written back only
            // when the property is writable and a different object came back, so editing an
            // existing value in place needs no setter.
            if (propElement.hasContent() && propElement.elements().size() > 0) {
                Object currentValue = property.getValue(entity);

                Object newValue = ReadElement(propElement.elements().get(0), property.getComplexType(),
                        currentValue);

                if (!property.getReadOnly() && currentValue != newValue) {
                    property.setValue(entity, newValue);
                }
            } else if (!property.getReadOnly()) {
                property.setValue(entity, null);
            }
        } else if ("setnull".equals(action)) {
            // Here setnull assigns null without checking getReadOnly.
            property.setValue(entity, null);
        } else {
            SerializationExceptionData exData = new SerializationExceptionData();

            exData.setCanIgnore(true);

            throwXmlException("??????",
                    MessageFormat.format(ResManager.loadKDString("不能识别的属性操作符{0}", "014009000001742", SubSystemType.SL),
                            action),
                    propElement.getName(), exData, null);
        }
    }

    private boolean ReadCollectionProperty(ICollectionProperty property, Element propElement, Object entity) {
        if (property == null) {
            return false;
        }

        // At the property level, the set-null and clear actions end processing without reading the
        // children. Clear only empties a value that is a java.util.List.
        String action = GetAttributeValue(propElement, "action", "add");
        if (DcAction.PropertyAction_SetNull.getActionName().equals(action)) {
            // 如果属性值标识为空，则赋空值
            property.setValue(entity, null);
            return true;
        } else if (DcAction.ListAction_Clear.getActionName().equals(action)) {
            // 如果属性值标识清空，则清空集合中的每项数据
            Object currentValue = property.getValue(entity);
            java.util.List<?> lst = currentValue instanceof java.util.List ? (java.util.List<?>) currentValue : null;
            if (lst != null) {
                lst.clear();
            }
            return true;
        }

        Iterator<?> it = propElement.elementIterator();

        while (it.hasNext()) {
            Element itemElement = (Element) it.next();

            // Each child element is one item with its own action, which defaults to add.
            action = GetAttributeValue(itemElement, "action", "add");

            DoCollectionPropertyAction(action, property, itemElement, entity);
        }

        return true;
    }

    @SuppressWarnings("unchecked")
    private void DoCollectionPropertyAction(String action, ICollectionProperty property, Element itemElement,
            Object entity) {
        if ("add".equals(action)) {
            // The item is always read as a new instance of the item type, before it is known
            // whether it will be kept.
            Object newItem = ReadElement(itemElement, property.getItemType(), null);

            java.util.List list = safeGetList(property, itemElement.getName(), entity);

            if (list != null) {
                // 对于新加的集合元素，默认应该不在集合中才能添加
                if (_colloctionIgnorePKValue) {
                    list.add(newItem);
                } else {
                    // Without the ignore flag, the item is added only if no existing item has the
                    // same primary key. For example, with an item of key 5 already in the list, a
                    // new item of key 5 is dropped. An item with a null or empty key is handled as
                    // a missing oid and is not added.
                    int index = FindItemIndex(property, itemElement, entity, newItem);

                    if (index < 0)
                        list.add(newItem);
                }
            }
        } else if ("edit".equals(action)) {
            Object findItem = null;
            int index = FindItemByOid(property, itemElement, entity, findItemRef);
            // findItemRef is one holder shared by the whole reader, so its value must be taken
            // right after the lookup; the nested ReadElement can run other lookups that overwrite
            // it.
            findItem = findItemRef.argvalue;
            if (index >= 0) {
                ReadElement(itemElement, property.getItemType(), findItem);
            } else if (index == -1) {
                SerializationExceptionData exData = new SerializationExceptionData();

                exData.setCanIgnore(true);

                throwXmlException("DoCollectionPropertyAction.378", ResManager.loadKDString(
                                "试图编辑的节点在现有集合中没有找到。", "014009000001743", SubSystemType.SL),
                        itemElement.getName() + ":" + itemElement.asXML(), exData, null);
            }
        } else if ("remove".equals(action)) {
            // Removal is skipped when getOnlyLocaleValue() is true, so a locale-only read never
            // changes which items a collection holds.
            if(!getOnlyLocaleValue()){
            	int index = FindItemByOid(property, itemElement, entity, findItemRef);

            	if (index >= 0) {
            		java.util.List list = safeGetList(property, itemElement.getName(), entity);
            		list.remove(index);
            	} else if (index == -1) {
            		SerializationExceptionData exData = new SerializationExceptionData();
            		exData.setCanIgnore(true);
            		throwXmlException("??????",
            				ResManager.loadKDString("试图删除的节点在现有集合中没有找到。", "014009000001744",
            						SubSystemType.SL),
            						itemElement.asXML(), exData, null);
            	}
            }
        } else {
            SerializationExceptionData exData = new SerializationExceptionData();

            exData.setCanIgnore(true);

            throwXmlException("??????",
                    MessageFormat.format(ResManager.loadKDString("不能识别的集合操作符{0}", "014009000001745", SubSystemType.SL),
                            action),
                    itemElement.getName(), exData, null);
        }
    }
    // endregion

    // region 初始化完成
    @SuppressWarnings("unchecked")
    public void EndInitialize() {
        // Objects are finished in reverse order of reading, so nested entities end initialization
        // before the entities that contain them; the stack is empty afterwards.
        while (_supportInitializeObjects.size() > 0) {
            ISupportInitialize initObj = _supportInitializeObjects.pop();
            initObj.endInit();
        }
    }
    // endregion

    // endregion

    // region 辅助方法

    private int FindItemIndex(ICollectionProperty property, Element itemElement, Object entity, Object item) {
        // The primary key comes from the new item's own runtime type. With no key, -1 is returned
        // and the item counts as new. A key value is turned into text and searched for like an
        // oid.
        ISimpleProperty pk = _binder.getDataEntityType(item).getPrimaryKey();

        if (pk == null) {
            return -1;
        }

        Object pkValue = pk.getValue(item);
        String id = pkValue == null ? "" : pkValue.toString();

        return FindItemByOid(property, itemElement, entity, id, findItemRef);
    }

    private int FindItemByOid(ICollectionProperty property, Element itemElement, Object entity,
            RefObject<Object> item) {
        // The item is identified by its oid attribute; a missing attribute is handled as an empty
        // oid.
        String oid = itemElement.attributeValue("oid");
        return FindItemByOid(property, itemElement, entity, oid, item);
    }

    @SuppressWarnings("unchecked")
    private int FindItemByOid(ICollectionProperty property, Element itemElement, Object entity, String oid,
            RefObject<Object> item) {
        // Returning -2 separates "could not search" from -1 "searched, not found", and the holder
        // is cleared in both cases.
        if (StringUtils.isEmpty(oid)) {
            SerializationExceptionData exData = new SerializationExceptionData();

            exData.setCanIgnore(true);

            throwXmlException("??????",
                    String.format(ResManager.loadKDString("试图处理节点%s没有指定oid", "014009000001746",
                            SubSystemType.SL), itemElement.getName()),
                    itemElement.asXML(), exData, null);
            item.argvalue = null;
            return -2;
        }

        ISimpleProperty pk = property.getItemType().getPrimaryKey();

        if (pk == null) {
            SerializationExceptionData exData = new SerializationExceptionData();

            // A missing primary key on the item type is reported as not ignorable, unlike a
            // missing oid.
            exData.setCanIgnore(false);

            throwXmlException("??????",
                    String.format(
                            ResManager.loadKDString("需要处理的集合%s其元素类型%s没有定义主键。", "014009000001747", SubSystemType.SL),
                            property.getName(), property.getItemType().getName()),
                    itemElement.getName(), exData, null);
            item.argvalue = null;
            return -2;
        }

        // The oid text is converted once, through the key property, to the key's value type, so
        // equals compares like with like rather than a String with the stored key value.
        Object convertedOid = convertFromString(pk, entity, oid);

        java.util.List list = safeGetList(property, itemElement.getName(), entity);

        if (list == null) {
            item.argvalue = null;
            return -2;
        }

        // The scan is linear and the first match wins. Each item's key is taken from its own
        // runtime type, and null items are skipped.
        for (int i = 0; i < list.size(); i++) {
            item.argvalue = list.get(i);

            if (item.argvalue != null) {
                pk = _binder.getDataEntityType(item.argvalue).getPrimaryKey();

                Object pkValue = pk.getValue(item.argvalue);

                if (pkValue != null && pkValue.equals(convertedOid)) {
                    return i;
                }
            }
        }

        item.argvalue = null;
        return -1;
    }

    @SuppressWarnings("unchecked")
    private IDataEntityType BindToType(Element element, IDataEntityType canUseType) {
        // The element name and all of its attributes go to the binder. If the binder finds no
        // type, canUseType is used only when the binder's name for it equals the element name,
        // with case handling set by the binder. Failing to find a type is not ignorable.
        String name = element.getName();
        HashMap<String, String> attributes = new HashMap<String, String>();
        Iterator<?> it = element.attributes().iterator();
        while (it.hasNext()) {
            Attribute attribute = (Attribute) it.next();
            attributes.put(attribute.getName(), attribute.getValue());
        }
        IDataEntityType dt = _binder.bindToType(name, attributes);

        if (dt == null && canUseType != null) {
            String canUseTypeName = _binder.bindToName(canUseType);
            boolean isEquals = false;
            // 按绑定器设置决定比较名称时是否忽略大小写
            if (_binder.isIgnoreCase()) {
                isEquals = name.equalsIgnoreCase(canUseTypeName);
            } else {
                isEquals = name.equals(canUseTypeName);
            }
            if (isEquals) {
                dt = canUseType;
            }
        }

        if (dt == null) {
            SerializationExceptionData exData = new SerializationExceptionData();

            exData.setCanIgnore(false);

            throwXmlException("??????", String.format(ResManager.loadKDString(
                            "未能找到%s对应的数据类型，请检查是否Xml中拼写错误。", "014009000001751", SubSystemType.SL), name),
                    element.asXML(), exData, null);
        }

        return dt;
    }

    private IDataEntityType GetDataEntityType(Object entity) {
        return _binder.getDataEntityType(entity);
    }

    private static String GetAttributeValue(Element propElement, String attName, String defaultValue) {
        assert (propElement != null);
        assert (StringUtils.isNotEmpty(attName));

        // A missing or empty attribute gives the default; a present value is lower-cased, so
        // action="SetNull" matches "setnull". Callers pass defaults that are already lower-case.
        String value = propElement.attributeValue(attName);

        if (StringUtils.isEmpty(value)) {
            value = defaultValue;
        } else {
            value = value.toLowerCase();
        }

        return value;
    }

    private ISetValueAction GetSetValueAction(final Class<?> propertyType) {
        ISetValueAction result = null;

        // The action is created and cached only on the first request for a property type; later
        // requests reuse the cached action.
        if ((result = _setValueActionsCache.get(propertyType)) == null) {
            result = CreateSetValueAction(propertyType);
            _setValueActionsCache.put(propertyType, result);
        }

        return result;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private ISetValueAction CreateSetValueAction(final Class<?> propertyType) {
        ISetValueAction setValueFunc;

        // Branches are checked in order and the first assignable one wins. The full-locale
        // LocaleString branch must come before the plain LocaleString branch.
        if (String.class.isAssignableFrom(propertyType)) {
            setValueFunc = new ISetValueAction() {
                public void apply(ISimpleProperty property, Element element, Object entity) {
                    // All text of the element, including text of nested elements, is stored as is;
                    // an empty element stores an empty string.
                    String strXmlValue = element.getStringValue();
                    property.setValue(entity, strXmlValue);
                }
            };
        } else if (LocaleString.class.isAssignableFrom(propertyType) && _isLocaleValueFull) {
            setValueFunc = new ISetValueAction() {
                @SuppressWarnings("unchecked")
				public void apply(ISimpleProperty property, Element element, Object entity) {
                    
                    // In full-locale mode, the text is a JSON object of locale id to text, merged
                    // into the existing LocaleString or a new one. For example,
                    // {"zh-CN":"A","en-US":"B"} sets two items and keeps the others. Blank text
                    // leaves the property untouched.
                    if(StringUtils.isNotBlank(element.getText())){
                        Map<String, String> values = (Map) SerializationUtils
                                .fromJsonString(element.getText(), Map.class);
                        if (values != null) {
                            LocaleString val = (LocaleString)property.getValue(entity);
                            if(val == null){
                                val = new LocaleString();
                                property.setValue(entity, val);
                            }
                            for (Map.Entry<String, String> o : values.entrySet()) {
                                val.setItem(o.getKey(),o.getValue());
                            }
                        }
                    }
                    
                }
            };
        } else if (LocaleString.class.isAssignableFrom(propertyType)) {
            setValueFunc = new ISetValueAction() {
                public void apply(ISimpleProperty property, Element element, Object entity) {
                    String strXmlValue = element.getStringValue();
                    // In single-locale mode, the text is stored under the binder's current locale.
                    // When getResetLoacaleValueBy2052() is true and that locale is zh-CN, the
                    // property is reset first.
                    String lcid = _binder.getLCId(); // 当前预设语言值
                    if (getResetLoacaleValueBy2052() && "zh-CN".equals(lcid)) {
                        property.resetValue(entity);
                    }

                    LocaleString lv = (LocaleString) property.getValue(entity);

                    // A new LocaleString receives the item here and again below under the same
                    // locale id, so the result is the same either way.
                    if (lv == null) {
                        lv = new LocaleString();
                        lv.setItem(_binder.getLCId(), strXmlValue);
                        property.setValue(entity, lv);
                    }
                    if (StringUtils.isEmpty(strXmlValue)) {
                        lv.setItem(lcid, "");
                    } else {
                        lv.setItem(lcid, strXmlValue);
                    }
                }
            };
        }
        // List 与 Map 的值按 json 文本读取
        else if (List.class.isAssignableFrom(propertyType)) {
            setValueFunc = new ISetValueAction() {
                public void apply(ISimpleProperty property, Element element, Object entity) {
                    // Blank text leaves the list unchanged; otherwise the text is read as a JSON
                    // array whose elements become maps, whatever the declared element type.
                    if(StringUtils.isNotBlank(element.getText())){
                        property.setValue(entity,SerializationUtils.fromJsonStringToList(element.getText(),Map.class));
                    }
                }
            };
        } else if (Map.class.isAssignableFrom(propertyType)) {
            setValueFunc = new ISetValueAction() {
                @SuppressWarnings("unchecked")
                public void apply(ISimpleProperty property, Element element, Object entity) {
                    // The JSON text is parsed straight into the declared property type; blank text
                    // leaves the value unchanged.
                    if(StringUtils.isNotBlank(element.getText())){
                        property.setValue(entity,SerializationUtils.fromJsonString(element.getText(),propertyType));
                    }
                }
            };
        } else if (byte[].class.isAssignableFrom(propertyType)) {
            setValueFunc = new ISetValueAction() {
                public void apply(ISimpleProperty property, Element element, Object entity) {
                    // byte[] 属性不从xml赋值
                }
            };
        } else if (Enum.class.isAssignableFrom(propertyType)) {
		    setValueFunc = new ISetValueAction() {
			    public void apply(ISimpleProperty property, Element element,Object obj) {
			        try {
						Class  cls = Class.forName(propertyType.getName());
						String strXmlValue = element.getStringValue();
						// Enum.valueOf needs an exact, case-sensitive constant name. An unknown
						// name throws IllegalArgumentException, which DoSimplePropertyAction
						// reports as ignorable.
						Enum enum1 = Enum.valueOf(cls,strXmlValue.toString());
						property.setValue(obj,enum1);
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
			    }
			};
		} else {
            setValueFunc = new ISetValueAction() {
                public void apply(ISimpleProperty property, Element element, Object entity) {
                    String strXmlValue = element.getStringValue();

                    // Any other type is converted from the element text through the property, as
                    // for primary keys in FindItemByOid.
                    Object value = convertFromString(property, entity, strXmlValue);

                    property.setValue(entity, value);
                }
            };
        }
        
        // The binder may wrap or replace the chosen action, and a null result from it stops
        // creation with an exception.
        setValueFunc = _binder.bindReadAction(propertyType, setValueFunc);

        if (setValueFunc == null) {
            throw new IllegalArgumentException("BindReadDataAction");
        }

        return setValueFunc;
    }

    // endregion
}
