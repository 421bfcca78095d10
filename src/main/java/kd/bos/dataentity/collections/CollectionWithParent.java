/*
 * Registers each element with one owner object in a static weak map, so an element can be owned by
 * at most one owner at a time. The overridden insertion methods (the list constructors, add,
 * addAll, set) call Validate, which claims the element for this list's owner or throws. The
 * overridden removal methods (remove, removeIf, removeAll, retainAll, clear, and set when the
 * slot's value changes) drop the element's map entry. The owner is the parent given to the
 * constructor, or the list itself when none is given. Because the map is static, readObject
 * re-registers the elements after deserialization.
 */
package kd.bos.dataentity.collections;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import kd.bos.dataentity.exception.OrmException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;

public class CollectionWithParent<T> extends ArrayList<T> {

    private static final long serialVersionUID = 4358379658400395378L;

    /**
     * Owner written into the map for every element. It falls back to this list when no parent is
     * given. It is not transient, so default serialization keeps it for readObject to use.
     */
    private Object _parent;
    
	public CollectionWithParent() {
		super();
		_parent = this;
	}

	public CollectionWithParent(List<T> list) {
		this(list,null);
	}
    public CollectionWithParent(List<T> list,Object parent) 
    {
    	super(list);
    	_parent = parent != null ? parent : this;
    	// The elements are validated after super(list) has copied them, so a duplicate in the
    	// source is caught. For a source [a, a], the first a is registered to the owner. For the
    	// second a, Validate finds that same owner, and indexOf(a) = 0 ≠ -1, so it throws.
    	if(list != null)
    		for(T v :list)
    			Validate(-1, v);
    }

    @Override
    public boolean add(T item)
    {
        // Validate runs before insertion, so a rejected item never enters the list.
        this.Validate(-1, item);
        return super.add(item);
    }


    @Override
    public boolean addAll(Collection<? extends T> c)
    {
        for (T v : c)
            Validate(-1, v);
        return super.addAll(c);
    }


    @Override
    public boolean addAll(int index, Collection<? extends T> c)
    {
        for (T v : c)
            Validate(-1, v);
        return super.addAll(index, c);
    }


    @Override
    public void add(int index, T item)
    {
        this.Validate(-1, item);
        super.add(index, item);        
    }


    @Override
    public T set(int index, T item)
    {
        // The real index is passed so that putting an element back into its own slot passes
        // Validate. For [a, b], set(1, b) finds indexOf(b) = 1 and succeeds, while set(0, b) finds
        // 1 ≠ 0 and throws.
        this.Validate(index, item);

        T old = this.get(index);
        super.set(index, item);            
        // The map is keyed by equals. An item equal to the old one shares its entry, so resetting
        // it would also drop the new item's registration.
        if (!item.equals(old))
            ResetParent(old);
        return old;
    }


    @Override
    public T remove(int index)
    {
        // The item is read before removal so its map entry can be dropped afterwards.
        T item = this.get(index);
        super.remove(index);
        ResetParent(item);
        return item;
    }


    @Override
    public boolean remove(Object o)
    {
        // An object that was not in the list keeps any registration it has elsewhere.
        boolean removed = super.remove(o);
        if (removed)
            ResetParent(o);
        return removed;
    }


    @Override
    public boolean removeIf(Predicate<? super T> filter)
    {
        List<T> removed = new ArrayList<T>();
        // The predicate records each matching element while ArrayList decides what to remove.
        // Because removed.add returns true, the filter's answer passes through unchanged. Parents
        // are reset only after removal has finished.
        boolean changed = super.removeIf(v -> filter.test(v) && removed.add(v));
        for (T v : removed)
            ResetParent(v);
        return changed;
    }


    @Override
    public boolean removeAll(Collection<?> c)
    {
        Objects.requireNonNull(c);
        // Routing through removeIf gives removeAll and retainAll the same parent reset.
        return removeIf(v -> c.contains(v));
    }


    @Override
    public boolean retainAll(Collection<?> c)
    {
        Objects.requireNonNull(c);
        return removeIf(v -> !c.contains(v));
    }


    @Override
    public void clear()
    {
        // Entries are dropped first, because after super.clear() there is nothing left to iterate.
        for (T item : this) 
            ResetParent(item);
        super.clear();
    }



    /**
     * This map is keyed by equals and hashCode, so equal items share one parent entry. It is not
     * serialized, and readObject rebuilds the entries. Items and parents are held weakly, so
     * collections that are dropped without being cleared can still be collected.
     */
    private static final Map<Object,WeakReference<Object>> _itemParents = new WeakHashMap<Object,WeakReference<Object>>();
    
    public static synchronized Object GetItemParent(Object item)
    {
        // Returns null both when there is no entry and when the parent has already been
        // garbage-collected.
        WeakReference<Object> parent = _itemParents.get(item);
        return parent == null ? null : parent.get();
    }


    private static synchronized void SetItemParent(Object item,Object parent)
    {
            if (item == null)
                return ;
            // A null parent deletes the entry rather than storing an empty reference.
            if (parent == null)
            {
                _itemParents.remove(item);
            }
            else
            {
                _itemParents.put(item, new WeakReference<Object>(parent));
            }
    }


    /**
     * Does a compare-and-set under the class monitor: it stores value only when the current parent
     * is identical (==) to comparand, and returns the parent seen before. The nested synchronized
     * calls reenter the same lock.
     */
    private static synchronized Object CompareExchangeParent(Object item,Object value,Object comparand)
    {
            Object currentParent = GetItemParent(item);
            if (comparand == currentParent)
            {
                SetItemParent(item, value);                
            }
            return currentParent;
    }


    private static void ResetParent(Object item)
    {
        SetItemParent(item, null);
    }


    private void Validate(int index,T value)
    {
        if (value == null)
        {
            throw new IllegalArgumentException("value");
        }
        // A null result means the value had no owner and is now registered to _parent. A different
        // owner throws the first exception. The same owner passes only if the value's first
        // position in this list equals index, so add (index -1) rejects a value already in the
        // list.
        Object valueParent = CompareExchangeParent(value, _parent, null);
        if (valueParent != null)
        {
            if (_parent != valueParent)
            {
                throw new OrmException("??????", ResManager.loadKDString("添加的元素已经存在于例外一个集合。", "014009000001631", SubSystemType.SL));
            }
            if(index != this.indexOf(value))
                throw new OrmException("??????", ResManager.loadKDString("要添加的对象已经添加到当前集合", "014009000001632", SubSystemType.SL));
        }
    }
    
    
    /**
     * ArrayList's own readObject has already restored the elements by the time this runs, because
     * superclass data is read first. The loop below can therefore re-register them in the static
     * map, which serialization never writes.
     */
    private void readObject(ObjectInputStream in)
    {
        try {
			in.defaultReadObject();
		} catch (ClassNotFoundException e) {
			throw new OrmException("CollectionWithParent.readObject.ClassNotFoundException",e.getMessage(),e);
		} catch (IOException e) {
			throw new OrmException("CollectionWithParent.readObject.IOException",e.getMessage(),e);
		}
        for (T item : this) {
        	SetItemParent(item, this._parent);
		}
    }
}
