/*
 * A mutable bean of four independent fields, each with a plain getter and setter. Nothing here
 * checks that the Oid property and the object property belong to the same reference or to the
 * property path, so whoever fills the item must set all four consistently.
 */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;

/**
 * 一个引用：某属性路径下，以哪个简单属性（Oid）引用哪个复杂属性的对象。
 */
public final class DataEntityReferenceSchemaItem {
	private String propertyPath;
	private String referenceTo;
	private IComplexProperty referenceObjectProperty;
	private ISimpleProperty referenceOidProperty;

	public String getPropertyPath() {
		return propertyPath;
	}

	public void setPropertyPath(String propertyPath) {
		this.propertyPath = propertyPath;
	}

	public String getReferenceTo() {
		return referenceTo;
	}

	public void setReferenceTo(String referenceTo) {
		this.referenceTo = referenceTo;
	}

	public IComplexProperty getReferenceObjectProperty() {
		return referenceObjectProperty;
	}

	public void setReferenceObjectProperty(IComplexProperty referenceObjectProperty) {
		this.referenceObjectProperty = referenceObjectProperty;
	}

	public ISimpleProperty getReferenceOidProperty() {
		return referenceOidProperty;
	}

	public void setReferenceOidProperty(ISimpleProperty referenceOidProperty) {
		this.referenceOidProperty = referenceOidProperty;
	}
}
