/*
 * Single-method yes/no contract over an entity type and a map of field names to booleans.
 */
package kd.bos.orm.query;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityType;

public interface Distinctable {
	boolean distinct(IDataEntityType entityType, Map<String, Boolean> fieldsMap);
}
