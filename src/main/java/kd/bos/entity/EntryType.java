package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Marker type the ORM looks up by name (ORMConfiguration): an entity type of this class is
 * an entry (child rows) of its parent.
 */
public class EntryType extends DynamicObjectType {

	public EntryType() {
	}

	public EntryType(String name) {
		super(name);
	}
}
