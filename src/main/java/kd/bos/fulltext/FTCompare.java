/*
 * Has one value; ESStorage builds every filter as a substring wildcard match.
 */
package kd.bos.fulltext;

/**
 * 全文检索的比较方式。
 */
public enum FTCompare {
	LIKE
}
