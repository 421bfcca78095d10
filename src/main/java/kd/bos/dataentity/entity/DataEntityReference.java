/*
 * Holds an object id and, once loaded, the entity for it. Until setDataEntity is called,
 * getDataEntity returns null and the loaded flag is false, so the flag tells the two null cases
 * apart.
 */
package kd.bos.dataentity.entity;

/**
 * 对实体的引用：先记下主键，实体在加载后再填入
 */
public class DataEntityReference {
	private Object oid;
	private Object dataEntity;
	private boolean isDataEntityLoaded;

	public DataEntityReference(Object oid) {
		this.oid = oid;
	}

	public Object getOid() {
		return oid;
	}

	public Object getDataEntity() {
		return dataEntity;
	}

	/**
	 * Setting the entity, even to null, marks it as loaded.
	 */
	public void setDataEntity(Object dataEntity) {
		this.dataEntity = dataEntity;
		this.isDataEntityLoaded = true;
	}

	public boolean getIsDataEntityLoaded() {
		return isDataEntityLoaded;
	}
}
