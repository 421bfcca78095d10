/*
 * Pairs a span type and name with an optional InnerSpan and keeps extra tags in memory; tags
 * merges the span's own tags over those.
 */
package kd.bos.trace.core;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.util.StringUtils;

public class MemSpan {
	public MemSpan() {

	}
	public MemSpan(String type, String name, InnerSpan span) {
		this.type = type;
		this.name = name;
		this.span = span;
	}

	String type;
	String name;
	InnerSpan span;

	public void setName(String name) {
		this.name = name;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getName() {
		return name;
	}
	public String getType() {
		return type;
	}
	/**
	 * Null or empty values are skipped.
	 */
	public void tagInMem(String key, String value) {
		if (StringUtils.isNotEmpty(value)) {
			tagsInMem.put(key, value);
		}
	}
	private final Map<String, String> tagsInMem = new ConcurrentHashMap<>(2);
	/**
	 * The span's tags are copied into tagsInMem, permanently replacing entries with the same key,
	 * and a read-only snapshot of the merged map is returned.
	 */
	public Map<String, String> tags() {
		if(span != null) {
			tagsInMem.putAll(span.tags());
		}
		return Collections.unmodifiableMap(new LinkedHashMap<>(tagsInMem));
	}

}
