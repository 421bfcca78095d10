/*
 * Stores index definitions in a static map that FullTextIndexQuery reads under the same
 * lower-cased name, so a later save of the same name, in any letter case, replaces the earlier
 * definition.
 */
package kd.bos.orm.query.fulltext;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 保存全文索引定义。The definitions are kept in this process, by lower-cased index name.
 */
public class FullTextIndexWriter {

	static final Map<String, FullTextIndex> indexes = new ConcurrentHashMap<String, FullTextIndex>();

	public boolean saveFullTextIndex(FullTextIndex fullTextIndex, StringBuilder errorMessage) {
		// A null or blank name is refused: a message is appended to the caller's builder, false is
		// returned, and the map is left unchanged.
		if (fullTextIndex.getName() == null || fullTextIndex.getName().trim().isEmpty()) {
			errorMessage.append("Full-text index has no name.");
			return false;
		}
		indexes.put(fullTextIndex.getName().toLowerCase(), fullTextIndex);
		return true;
	}
}
