package kd.bos.dataentity.metadata.dynamicobject;

import java.beans.PropertyChangeEvent;

import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * 实体属性值变更事件，带变更的属性
 */
public class DataEntityPropertyChangedEventArgs extends PropertyChangeEvent {
	private static final long serialVersionUID = -5409378153934617016L;

	private transient IDataEntityProperty property;
	private boolean isErrorRaise;

	public DataEntityPropertyChangedEventArgs(Object source, IDataEntityProperty property, Object oldValue, Object newValue) {
		super(source, property.getName(), oldValue, newValue);
		this.property = property;
	}

	public IDataEntityProperty getProperty() {
		return property;
	}

	/**
	 * True when setting the value raised an error; such a change does not mark the property dirty.
	 */
	public boolean getIsErrorRaise() {
		return isErrorRaise;
	}
}
