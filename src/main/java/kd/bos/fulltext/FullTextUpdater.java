/*
 * Keeps an index in step with saved data; FullTextFactory gives either ESStorage or an updater
 * that drops every call.
 */
package kd.bos.fulltext;

/**
 * 全文索引的维护：匹配字段、索引数据的新增、更新和删除。
 */
public interface FullTextUpdater {

	void addProperty(String indexName, MatchProperty[] properties);

	void insert(String indexName, BatchValue[] values);

	void update(String indexName, BatchValue[] values);

	void delete(String indexName, Object[] pks);
}
