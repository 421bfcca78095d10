/*
 * Models a property expression as an ordered list of segments, each either literal SQL text or a
 * property name relative to the root object. Alongside it sits a map from lowercase full property
 * names to the PropertyField each name resolves to. Callers append segments and register fields
 * with putFieldMap. toString(rootObjName, ctx) then rebuilds the text, putting each field's select
 * SQL in place of its segment.
 */
package kd.bos.orm.query.multi;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.orm.query.QContext;

public class PropertySegExpress {
	class Seg{
		boolean isProperty;
		String value;
		
		Seg(String value, boolean isProperty){
			this.value = value;
			this.isProperty = isProperty;
		}
		
		@Override
		public String toString() {
			return this.value;
		}
	}
	
	private List<Seg> segs = new ArrayList<Seg>(50);
	/**
	 * Running character totals of literal and property segments, used only as initial capacities.
	 */
	private int s_len = 0;
	private int p_len = 0;
	private Map<String, PropertyField> fieldMap = new HashMap<String, PropertyField>();
	
	public PropertySegExpress appendString(String s) {
		this.s_len += s.length();
		this.segs.add(new Seg(s, false));
		return this;
	}
	
	public PropertySegExpress appendProperty(String fullPropertyName) {
		this.p_len += fullPropertyName.length();
		this.segs.add(new Seg(fullPropertyName, true));
		return this;
	}
	
	public List<String> getFullPropertyNames(){
		
		// Keys are lowercased, so names that differ only in case collapse to the last spelling
		// seen; the order follows the HashMap, not the expression.
		Map<String, String> map = new HashMap<>(p_len);
		
		for(Seg seg : this.segs) {
			if(seg.isProperty) {
				map.put(seg.value.toLowerCase(), seg.value);
			}
		}
		
		return new ArrayList<>(map.values());
	}
	
	public void putFieldMap(String fullObjPropertyName, PropertyField pf)
	{
		this.fieldMap.put(fullObjPropertyName.toLowerCase(), pf);
	}
	
	Collection<PropertyField> getPropertyFields() {
		return fieldMap.values();
	}
	
	public PropertyField getFieldMap(String fullObjPropertyName) {
		return this.fieldMap.get(fullObjPropertyName.toLowerCase());
	}
	
	public PropertyField getPropertyField() {
		if(!this.isProperty())
		{
			throw new IllegalStateException("表达式不可用。");
		}
		return this.fieldMap.values().iterator().next();
	}
	
	/**
	 * Rewrites each property segment to pf's root-relative name and keys pf under its full name;
	 * pf "bill.entry.qty" makes segments "entry.qty", which root "bill" turns back into the key.
	 */
	public void replaceWhenOneProperty(PropertyField pf) {
		this.fieldMap.clear();
		String fullObjPropertyName = pf.getFullName();
		String fullPropertyName = pf.getParentFullName();
		this.putFieldMap(fullObjPropertyName, pf);
		for(Seg seg : this.segs) {
			if(seg.isProperty) {
				seg.value = fullPropertyName;
			}
		}
	}
	
	public boolean isEmpty() {
		return this.segs.isEmpty();
	}
	
	public boolean isProperty() {
		return !this.isExpress();
	}

	/**
	 * Only exactly one property segment counts as a plain property; empty, one literal, or two or
	 * more segments are expressions.
	 */
	public boolean isExpress() {
		int size = this.segs.size();
		if(size == 0) {
			return true;
		}
		if(size == 1) {
			return !segs.get(0).isProperty;
		}else {
			return true;
		}
	}
	
	//rootObjName 是根对象名称
	public String toString(String rootObjName, QContext ctx) {
		StringBuilder s = new StringBuilder(this.s_len + this.p_len);
		
		for(Seg seg : segs) {
			if(seg.isProperty) {
				// Segment "entry.qty" under root "bill" is looked up as "bill.entry.qty"; a
				// segment with no registered field throws RuntimeException.
				String fullPropertyName = rootObjName + "." + seg.value;
				PropertyField pf = fieldMap.get(fullPropertyName.toLowerCase());
				if(pf == null) {
					throw new RuntimeException("属性表达式不正确，只能选取一个对象的属性：" + this.toString());
				}
				s.append(pf.toSelectField(false, ctx));
			}else {
				//非属性字段
				s.append(seg.value);
			}
		}
		
		return s.toString();
	}
	
	@Override
	public String toString() {
		StringBuilder s = new StringBuilder(this.s_len + this.p_len);
		
		for(Seg seg : segs) {
			s.append(seg.value);
		}
		
		return s.toString();
	}
}
