/*
 * Types a filter value can carry; lang and pinyin values are always STRING.
 */
package kd.bos.fulltext;

/**
 * 全文检索值的数据类型。
 */
public enum FTDataType {
	STRING, LONG, FLOAT, DATE
}
