/*
 * Returns the keys of matching entities as strings; ESStorage implements it.
 */
package kd.bos.fulltext;

/**
 * 全文检索查询：返回匹配实体的主键。
 */
public interface FullTextQuery {

	String[] query(String entityName, FTFilter filter);
}
