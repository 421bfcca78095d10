/*
 * One condition on a property, with more conditions chained by or. ESStorage matches the filter
 * when it or any chained condition matches, nesting recursively.
 */
package kd.bos.fulltext;

import java.util.ArrayList;
import java.util.List;

/**
 * 全文检索条件：属性、比较方式和匹配值，可用 or 连接其他条件。
 */
public class FTFilter {
	private String property;
	private FTCompare compare;
	private FTValue value;
	/**
	 * Filled by or, which returns this so calls chain: f.or(a).or(b).
	 */
	private List<FTFilter> ors = new ArrayList<FTFilter>();

	public FTFilter(String property, FTCompare compare, FTValue value) {
		this.property = property;
		this.compare = compare;
		this.value = value;
	}

	public FTFilter or(FTFilter filter) {
		ors.add(filter);
		return this;
	}

	public String getProperty() {
		return property;
	}

	public FTCompare getCompare() {
		return compare;
	}

	public FTValue getValue() {
		return value;
	}

	public List<FTFilter> getOrs() {
		return ors;
	}
}
