package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * Marker type the ORM looks up by name (ORMConfiguration): an entity type of this class is
 * base data.
 */
public class BasedataEntityType extends DynamicObjectType {

	public BasedataEntityType() {
	}

	public BasedataEntityType(String name) {
		super(name);
	}
}
