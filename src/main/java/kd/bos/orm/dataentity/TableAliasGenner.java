/*
 * Keys are lower-cased, so a name gets one alias whatever its case. For example, "A", "B", "a"
 * yield T0, T1, T0.
 */
package kd.bos.orm.dataentity;

import java.util.HashMap;
import java.util.Map;

/**
 * 表别名生成器：每个表名按首次出现的顺序得到别名 T0、T1……
 */
public class TableAliasGenner {
	private Map<String, String> aliases = new HashMap<String, String>();

	public String getAlias(String tableName) {
		String key = tableName.toLowerCase();
		String alias = aliases.get(key);
		if (alias == null) {
			// The map's size before the put equals the number of distinct names seen so far, which
			// gives the next number.
			alias = "T" + aliases.size();
			aliases.put(key, alias);
		}
		return alias;
	}

	public String getTableName(String tableName, boolean withAlias) {
		return withAlias ? tableName + " " + getAlias(tableName) : tableName;
	}
}
