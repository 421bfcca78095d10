package kd.bos.orm.query.fulltext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 查询已保存的全文索引定义。
 */
public class FullTextIndexQuery {

	/**
	 * The indexed fields of an entity; empty when it has no full-text index.
	 */
	public List<String> getFullTextIndexes(String entityName) {
		FullTextIndex index = FullTextIndexWriter.indexes.get(entityName.toLowerCase());
		if (index == null || index.getFields() == null || index.getFields().isEmpty()) {
			return new ArrayList<String>();
		}
		return new ArrayList<String>(Arrays.asList(index.getFields().split(",")));
	}

	/**
	 * Whether the index of all bill numbers (all_billno) exists.
	 */
	public boolean isFullTextIndexesExist() {
		return FullTextIndexWriter.indexes.containsKey("all_billno");
	}
}
