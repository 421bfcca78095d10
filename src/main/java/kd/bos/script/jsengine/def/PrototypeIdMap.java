/*
 * Two-way table between method names and numeric ids with their arity; ids are handed out from 1
 * in order and only clear removes them.
 */
package kd.bos.script.jsengine.def;

import java.util.HashMap;
import java.util.Map;

class PrototypeIdMap {

	private Map<String, ID> nameMap = new HashMap<>();
	private Map<Integer, ID> idMap = new HashMap<>();

	class ID {
		int id;
		String name;
		int arity;
	}

	public void clear() {
		nameMap.clear();
		idMap.clear();
	}

	public boolean has(String name) {
		return nameMap.containsKey(name);
	}

	/**
	 * First add gives 1, second 2; re-adding a name gives a fresh id and repoints the name, while
	 * the old id still resolves.
	 */
	public int add(String name, int arity) {
		ID id = new ID();
		id.name = name;
		id.arity = arity;
		id.id = idMap.size() + 1;
		nameMap.put(name, id);
		idMap.put(id.id, id);
		return id.id;
	}

	public ID get(String name) {
		return nameMap.get(name);
	}

	public ID get(int id) {
		return idMap.get(id);
	}

	public int maxPrototypeId() {
		return idMap.size() + 1;
	}
}
