/*
 * Base class for data entities that keeps a parent reference, notifies registered listeners of
 * property changes and records per-property dirty flags in a state object built on first use.
 * Between beginInit and endInit, OnPropertyChanged drops every event unless beginResetDirtyFlag
 * has also been called. getPkValue reads the key through the type's primary-key metadata.
 */
package kd.bos.dataentity.entity;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.BitSet;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.script.annotations.KSMethod;

/**
 * Dirty state is created lazily and serialized. The init flags are transient, so a deserialized
 * entity is never initializing.
 */
public abstract class DataEntityBase
    implements INotifyPropertyChanged, ISupportInitialize, IDataEntityBase, IObjectWithParent, Serializable
{
	private static final long serialVersionUID = 6207244548917468168L;
    private Object _parent;
    /**
     * Because this field is transient, readObject has to replace it, and listeners registered
     * before serialization are not carried over.
     */
    protected transient PropertyChangeSupport changes = new PropertyChangeSupport(this);
    private transient boolean _initializing;
    private transient boolean _isResetDirtyFlag;
    /**
     * Stays null until getDataEntityState first runs, and refreshDataEntityState sets it back to
     * null.
     */
    private BoolDataEntityState _state;

    @Override
    @KSMethod
    public abstract IDataEntityType getDataEntityType();

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener)
    {
        changes.addPropertyChangeListener(listener);
    }

    @Override
    public PropertyChangeListener[] getPropertyChangeListeners()
    {
        return changes.getPropertyChangeListeners();
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener)
    {
        changes.removePropertyChangeListener(listener);
    }

    public void OnPropertyChanged(PropertyChangeEvent e)
    {
        // While initializing, changes are neither recorded nor fired, unless a dirty-flag reset is
        // in progress.
        if (_initializing && !_isResetDirtyFlag)
        {
            return;
        }

        // The change is recorded before listeners are told, so a listener that reads the dirty
        // state already sees it. The first recorded change is also what builds the state.
        getDataEntityState().setPropertyChanged(e);
        changes.firePropertyChange(e);
    }

    @KSMethod
    public final boolean isInitializing()
    {
        return _initializing;
    }

    @Override
    @KSMethod
    public boolean isInitialized()
    {
        return !_initializing;
    }

    @Override
    @KSMethod
    public void beginInit()
    {
        _initializing = true;
    }

    @Override
    @KSMethod
    public void endInit()
    {
        if (_initializing)
        {
            // Only the flag is cleared. Events dropped while initializing are neither recorded nor
            // fired later.
            _initializing = false;
        }
    }

    public final boolean isResetDirtyFlag()
    {
        return _isResetDirtyFlag;
    }

    public void beginResetDirtyFlag()
    {
        _isResetDirtyFlag = true;
    }

    public void endResetDirtyFlag()
    {
        if (_isResetDirtyFlag)
        {
            _isResetDirtyFlag = false;
        }
    }

    /**
     * Synchronized so that concurrent first calls build a single state. The BitSet size is only a
     * capacity hint.
     */
    @KSMethod
    public final synchronized DataEntityState getDataEntityState()
    {
        if (_state == null)
        {
            DataEntityPropertyCollection _properties = getDataEntityType().getProperties();
            BitSet dirtyArray = new BitSet(_properties.size());
            _state = new BoolDataEntityState(_properties, dirtyArray);
        }
        return _state;
    }
    
    public void refreshDataEntityState()
    {
    	// Discards all dirty flags and builds an empty state from the current property set.
    	_state = null;
    	getDataEntityState();
    }

	@Override
	public void setParent(Object value)
	{
		// DataEntityCollection calls this when items are added or set, and passes null when they
		// are removed or cleared.
		_parent = value;
	}

	@Override
    @KSMethod
	public final Object getParent()
	{
		return _parent;
	}

    @Override
    @KSMethod
    public Object getPkValue()
    {
        // Returns null when the type has no primary key.
        if (getDataEntityType().getPrimaryKey() == null)
            return null;
        ISimpleProperty pkProp = getDataEntityType().getPrimaryKey();
        // The same primary-key metadata checked above supplies the reader for this entity.
        return pkProp.getValueFast(this);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        // Runs after defaultReadObject, so the new support object has this entity as its source
        // and starts with no listeners.
        changes = new PropertyChangeSupport(this);
    }
}
