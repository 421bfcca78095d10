/*
 * Tracks which properties of a data entity have changed, as one bit per property ordinal in a
 * BitSet. The constructor stores that BitSet by reference, and getDirtyFlag hands out the same
 * object. Property-change events set bits, and for simple properties they also set the inherited
 * business-changed bits. The query methods read property i from the collection for bit i, so they
 * rely on a property's position matching its ordinal. getDirtyFlags and setDirtyFlags export and
 * replace the bits as long words.
 */
package kd.bos.dataentity.entity;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;

import kd.bos.dataentity.RefObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DataEntityPropertyChangedEventArgs;
import kd.bos.dataentity.utils.StringUtils;

public final class BoolDataEntityState extends DataEntityState
{
    private static final long serialVersionUID = -4830865708467289020L;
    
    private DataEntityPropertyCollection _properties;
    private BitSet _dirtyArray;

    public BoolDataEntityState()
    {
        super();
    }
    public BoolDataEntityState(DataEntityPropertyCollection properties,BitSet dirtyArray)
    {
        assert(properties != null);
        assert(dirtyArray != null);
        _properties = properties;
        _dirtyArray = dirtyArray;
    }

    /**
     * Returns the live set, so changes made by the caller alter this state.
     */
    public BitSet getDirtyFlag()
    {
    	    return _dirtyArray;
    }


    @Override
    public void setPropertyChanged(PropertyChangeEvent e)
    {

        // The event can come in two shapes. A plain event carries only a property name; the
        // framework's own event carries the property itself.
        DataEntityPropertyChangedEventArgs changeArgs = e instanceof DataEntityPropertyChangedEventArgs ? (DataEntityPropertyChangedEventArgs) e : null;
        if (changeArgs == null)
        {
            if (e == null || StringUtils.isBlank(e.getPropertyName()))
            {
                return;
            }

            IDataEntityProperty property = null;
            RefObject<IDataEntityProperty> tempRef_property = new RefObject<IDataEntityProperty>(property);
            // The name is resolved through the property collection. Blank or unknown names leave
            // all bits untouched.
            boolean tempVar = _properties.tryGetValue(e.getPropertyName(), tempRef_property);
            property = tempRef_property.argvalue;
            if (tempVar)
            {
                _dirtyArray.set(property.getOrdinal(), true);
                if(property instanceof ISimpleProperty) {
                	setBizChanged(property.getOrdinal(), true);
                }
            }
        }
        else
        {
            // Events marked as having raised an error do not mark the property dirty.
            if (!changeArgs.getIsErrorRaise())
            {
                _dirtyArray.set(changeArgs.getProperty().getOrdinal(), true);
                if(changeArgs.getProperty() instanceof ISimpleProperty) {
                	setBizChanged(changeArgs.getProperty().getOrdinal(), true);
                }
                
            }
        }
    }


    @Override
    public boolean getDataEntityDirty()
    {
        // length() is one past the highest set bit, so the loop finds a bit exactly when any bit
        // is set. An empty set returns false.
        for (int i = 0; i < _dirtyArray.length(); i++)
        {
            if (_dirtyArray.get(i))
            {
                return true;
            }
        }
        return false;
    }


    @Override
    public void setDirty(boolean newValue)
    {
         // Only bits 0 to size-1 are written. With 5 properties, set(0, 5, false) clears bits 0–4,
         // and any higher bit loaded through setDirtyFlags keeps its value.
         _dirtyArray.set(0, _properties.size(), newValue);

    }


    @Override
    public List<IDataEntityProperty> GetDirtyProperties()
    {
        return GetDirtyProperties(false);
    }


    @Override
    public List<IDataEntityProperty> GetDirtyProperties(boolean includehasDefualt)
    {
        ArrayList<IDataEntityProperty> list = new ArrayList<IDataEntityProperty>();
        IDataEntityProperty prop = null;
        // Unless defaults are wanted, the scan stops after the highest set bit and never goes past
        // the collection's size. With 5 properties and bits {1, 3}, length() is 4, so i runs 0–3
        // and properties 1 and 3 are returned. With includehasDefualt, all 5 are scanned and
        // properties having a default value are added too.
        int count = includehasDefualt ? _properties.size() : _dirtyArray.length();
        if (count > _properties.size())
        {
            count = _properties.size();
        }
        for (int i = 0; i < count; i++)
        {
            prop = _properties.get(i);
            if (_dirtyArray.get(i) || (includehasDefualt && prop.hasDefaultValue()))
            {
                list.add(prop);
            }
        }
        return list;

    }
	@Override
	public Iterable<IDataEntityProperty> getBizChangedProperties() {
        ArrayList<IDataEntityProperty> list = new ArrayList<IDataEntityProperty>();
        IDataEntityProperty prop = null;
        int count = _bizChanged.length();
        if (count > _properties.size())
        {
            count = _properties.size();
        }
        // Starts at 1, so the property at ordinal 0 is never reported even when its bit is set.
        for (int i = 1; i < count; i++)
        {
            prop = _properties.get(i);
            if (_bizChanged.get(i))
            {
                list.add(prop);
            }
        }
        return list;
	}
	
	@Override
	public long[] getDirtyFlags(){
		//java 里面使用long 实现了BitSet 
		int n = _dirtyArray.length();	
		if(n <= 0) return new long[0];
		// Bit i lands in word i/64 at position i%64, which setDirtyFlags reverses through
		// BitSet.valueOf.
		return _dirtyArray.toLongArray();

	}
	@Override
	public void setDirtyFlags(long[] values){
		 // Replaces the set rather than writing into it, so a BitSet obtained earlier from
		 // getDirtyFlag no longer tracks this state.
		 _dirtyArray = BitSet.valueOf(values);


	}
}
