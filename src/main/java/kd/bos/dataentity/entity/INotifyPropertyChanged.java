/*
 * Registers, removes and lists java.beans PropertyChangeListener instances that are told when an
 * entity's property value changes.
 */
package kd.bos.dataentity.entity;

import java.beans.PropertyChangeListener;

/**
 * 属性值变更通知
 */
public interface INotifyPropertyChanged {
	void addPropertyChangeListener(PropertyChangeListener listener);

	void removePropertyChangeListener(PropertyChangeListener listener);

	PropertyChangeListener[] getPropertyChangeListeners();
}
