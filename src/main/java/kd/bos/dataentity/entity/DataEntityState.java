/*
 * Abstract per-entity state holding dirty tracking left to subclasses, a primary-key snapshot set,
 * a from-database flag, a removed-items flag, a bit set of change flags and per-entry start row
 * indexes. Bit 0 of _bizChanged is the push-changed flag and bits 1 upward are per-property
 * business-change flags. isBizChanged and setBizChanged skip bit 0, while isChanged covers every
 * bit. Setting fromDatabase to true resets the dirty state, the removed-items flag and all change
 * bits, so changes recorded before that call are lost.
 */
package kd.bos.dataentity.entity;

import java.beans.PropertyChangeEvent;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.script.annotations.KSMethod;
import kd.bos.script.annotations.KSObject;

/** KS实体状态对象类
 *  主要维护对象的对象主键快照,是否从数据库中加载,对象是否脏
 *  对象列表操作状态等信息
 */
@KSObject
public abstract class DataEntityState implements Serializable {

	/**
	 * 序列号
	 */
	private static final long serialVersionUID = 3109603972951301325L;

	protected DataEntityState() {
	}

	/**设置属性变更<br/>
	 * @param change
	 */
	@KSMethod
	public abstract void setPropertyChanged(PropertyChangeEvent change);

	/**实体属性变更状态<br/>
	 * @return
	 */
	@KSMethod
	public abstract boolean getDataEntityDirty();

	/**获得脏属性<br/>
	 * @return
	 */
	@KSMethod
	public abstract List<IDataEntityProperty> GetDirtyProperties();

	/** 获得脏属性
	 * @return
	 * @param onlyUserProperties:只获得用户属性,不包含系统属性(如:行版本)
	 */
	@KSMethod
	public abstract List<IDataEntityProperty> GetDirtyProperties(boolean onlyUserProperties);

	/**事件跟踪标志<br/>
	 * @return
	 */
	@KSMethod
	public abstract long[] getDirtyFlags();

	@KSMethod
	public abstract void setDirtyFlags(long[] value);

	/**保存后状态更新<br/>
	 * @param value
	 */
	@KSMethod
	public abstract void setDirty(boolean value);

	private PkSnapshotSet _pkSnapshotSet;

	public final PkSnapshotSet getPkSnapshotSet() {
		return this._pkSnapshotSet;
	}

	@KSMethod
	public final void setPkSnapshotSet(PkSnapshotSet value) {
		this._pkSnapshotSet = value;
	}

	private boolean _fromDatabase;

	@KSMethod
	public final boolean getFromDatabase() {
		return this._fromDatabase;
	}

	@KSMethod
	public final void setFromDatabase(boolean value) {
		this._fromDatabase = value;
		// Only a true value resets state; setting false leaves the dirty flags and change bits as
		// they are.
		if (this._fromDatabase) {
			this.setDirty(false);
			this.setRemovedItems(false);
			// length() is the highest set bit plus one, so this clears every set bit, including
			// bit 0 (push changed).
			for (int i=0;i<this._bizChanged.length();i++) {
		    	this._bizChanged.set(i, false);
		    }
		}
	}

	/**
	 * Index 0 is the push-changed flag; each index above 0 is a property ordinal marked as
	 * business-changed.
	 */
	protected BitSet _bizChanged=new BitSet();

	/**
	 * The base implementation always returns a new empty list.
	 */
	public Iterable<IDataEntityProperty> getBizChangedProperties() {
		return new ArrayList<IDataEntityProperty>();
	}

	@KSMethod
	public final boolean isBizChanged() {
		boolean bizChanged = false;
		// Starts at 1 so a push change alone does not count as a business change.
		for (int i = 1; i < this._bizChanged.length(); i++) {
			bizChanged = (this._bizChanged.get(i)) || bizChanged;
			if (bizChanged) {
				break;
			}
		}
		return bizChanged;
	}

	@KSMethod
	public final void setBizChanged(boolean value) {
		if (value) {
			// true marks only bit 1 as a generic change marker; false clears bits 1 up to the
			// highest set bit and leaves bit 0.
			this._bizChanged.set(1, true);
		} else {
			for (int i = 1; i < this._bizChanged.length(); i++) {
				this._bizChanged.set(i, false);
			}
		}
	}

	@KSMethod
	public final void setBizChanged(int propOrdinal, boolean value) {
		// Ordinal 0 is reserved for the push flag, so zero and negative ordinals are ignored.
		if (propOrdinal > 0) {
	            this._bizChanged.set(propOrdinal, value);
	    }
	}

	public final boolean isPushChanged() {
	     return this._bizChanged.get(0);
    }

	@KSMethod
	public final void setPushChanged(boolean value) {
	     this._bizChanged.set(0, value);
	}

	// 返回业务属性变更标志
	public final long[] getBizChangeFlags() {
		// Round-trips with setBizChangeFlags; for example, bits 0 and 3 set give the array {9}.
		return this._bizChanged.toLongArray();
	}

	@KSMethod
	public final void setBizChangeFlags(long[] value) {
		// Replaces the whole bit set, push-changed bit included.
		this._bizChanged = BitSet.valueOf(value);
	}

	/**
	 * Unlike isBizChanged this includes bit 0, so a push change alone makes it true.
	 */
	public final boolean isChanged() {
		boolean result = false;
		for (int i = 0; i < this._bizChanged.length(); i++) {
			result = (this._bizChanged.get(i)) ? true : result;
			if (result) {
				break;
			}
		}  
		return result;
	}

	// 添加或删除了关联实体实例
	private Boolean removedItems = false;
	
	@KSMethod
	public void setRemovedItems(Boolean removedItems) {
		this.removedItems = removedItems;
	}

	@KSMethod
	public Boolean getRemovedItems() {
		return removedItems;
    	}
	
	// 各分录的起始行索引
    private Map<String,Integer> entryStartRowIndex;

    public Map<String, Integer> getEntryStartRowIndexMap() {
    	return entryStartRowIndex;
    }

    public void setEntryStartRowIndexMap(Map<String, Integer> entryStartRowIndex) {
    	this.entryStartRowIndex = entryStartRowIndex;
    }
    /**
     * The map is created on first use.
     */
    public void setEntryStartRowIndex(String entryName,int startRowIndex) {
    	if(this.entryStartRowIndex==null) {
    		this.entryStartRowIndex = new HashMap<String, Integer>();
    	}
    	this.entryStartRowIndex.put(entryName,startRowIndex);
    }
    /**
     * An absent map and an unknown entry name both yield 0.
     */
    public int getEntryStartRowIndex(String entryName) {
    	if(this.entryStartRowIndex==null) {
    		return 0;
    	}
    	Integer startRowIndex = this.entryStartRowIndex.get(entryName);
    	return startRowIndex == null ? 0 : startRowIndex;
    }
    
}
