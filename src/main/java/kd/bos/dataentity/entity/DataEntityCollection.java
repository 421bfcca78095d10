/*
 * List that gives its owner to elements implementing IObjectWithParent when they are added or set,
 * and clears that link when they are removed or cleared. Between beginInit and endInit, additions
 * skip the assignment. endInit then assigns the owner to all elements in one pass, as the list
 * constructor and readObject also do. Elements not implementing the interface are stored without
 * any link.
 */
package kd.bos.dataentity.entity;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.exception.OrmException;

public class DataEntityCollection<T> extends ArrayList<T> implements
		ISupportInitialize, Serializable {
	private static final long serialVersionUID = -392038235856288403L;
	/**
	 * When null, add and resetAllParent assign nothing, while set still passes the null on.
	 */
	protected Object parent;
	/**
	 * Transient, so a deserialized list always starts out of initialization mode.
	 */
	private transient boolean initializing;

	public DataEntityCollection() {
	}

	public DataEntityCollection(Object parent) {
		this.parent = parent;
	}

	public DataEntityCollection(Object parent, List<T> list) {
		super(list);
		this.parent = parent;
		resetAllParent();
	}

	public final Object getParent() {
		return parent;
	}

	@Override
	public boolean add(T item) {
		// Routes through add(int, T), so the null check and the parent assignment apply to appends
		// too.
		add(size(), item);
		return true;
	}

	@Override
	public void add(int index, T item) {
		if (item == null) {
			throw new IllegalArgumentException("item");
		}
		super.add(index, item);
		// During initialization, or without an owner, the item is inserted without being linked.
		if (!initializing && parent != null) {
			IObjectWithParent withParent = item instanceof IObjectWithParent ? (IObjectWithParent)item
					: null;
			if (withParent != null) {
				withParent.setParent(parent);
			}
		}
	}

	@Override
	public T remove(int index) {
		T item = super.remove(index);
		IObjectWithParent withParent = item instanceof IObjectWithParent ? (IObjectWithParent)item
				: null;
		if (withParent != null) {
			withParent.setParent(null);
		}
		return item;
	}

	@Override
	public T set(int index, T item) {
		// The old item is unlinked before the new one is linked, so setting an object back into
		// its own slot leaves it linked. Unlike add, set does not check for null items or for
		// initialization mode.
		T oldItem = super.set(index, item);
		IObjectWithParent withParent = oldItem instanceof IObjectWithParent ? (IObjectWithParent)oldItem
				: null;
		if (withParent != null) {
			withParent.setParent(null);
		}
		withParent = item instanceof IObjectWithParent ? (IObjectWithParent)item
				: null;
		if (withParent != null) {
			withParent.setParent(parent);
		}
		return oldItem;
	}

	@Override
	public void clear() {
		for (T item : this) {
			IObjectWithParent withParent = item instanceof IObjectWithParent ? (IObjectWithParent)item
					: null;
			if (withParent != null) {
				withParent.setParent(null);
			}
		}
		super.clear();
	}

	@Override
	public boolean isInitialized() {
		return !initializing;
	}

	@Override
	public void beginInit() {
		initializing = true;
	}

	@Override
	public void endInit() {
		// Only the first endInit after beginInit does anything; a second call is ignored.
		if (initializing) {
			resetAllParent();
			initializing = false;
		}
	}

	private void resetAllParent() {
		if (parent != null) {
			for (T item : this) {
				IObjectWithParent withParent = (item instanceof IObjectWithParent) ? (IObjectWithParent) item
						: null;
				if (withParent != null) {
					withParent.setParent(parent);
				}
			}
		}
	}

	private void readObject(ObjectInputStream in) {
		try {
			in.defaultReadObject();
		} catch (ClassNotFoundException e) {
			throw new OrmException(
					"DataEntityCollection.readObject.ClassNotFoundException",
					e.getMessage(), e);
		} catch (IOException e) {
			throw new OrmException(
					"DataEntityCollection.readObject.IOException",
					e.getMessage(), e);
		}
		// The superclass elements are restored before this runs, so every deserialized element
		// gets the owner back.
		resetAllParent();
	}
}
