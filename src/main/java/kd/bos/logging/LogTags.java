/*
 * Ordered list of name and value tags, built from flat arrays of name, value pairs.
 */
package kd.bos.logging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * 为日志提供标签
 *
 */
public class LogTags {

	private List<LogTag> tags = new ArrayList<>();
	
	private LogTags() {
	}
	
	public LogTags addTag(String name, String value) {
		return addTags(name, value);
	}
	
	public LogTags addTags(String... nameValues) {
		if (nameValues != null && nameValues.length > 0) {
			int n = nameValues.length;
			for (int i = 0; i < n; i += 2) {
				// With an odd-length array, the last name gets a null value; for example,
				// ("a","1","b") yields a=1 and b=null.
				String value = (i == n - 1) ? null : nameValues[i + 1];
				tags.add(new LogTag(nameValues[i], value));
			}
		}
		
		return this;
	}
	
	public Collection<LogTag> getTags() {
		// This is a read-only view, so tags added later by addTags still show through it.
		return Collections.unmodifiableCollection(tags);
	}
	
	public int size() {
		return tags.size();
	}
	
	public LogTag getTag(int i) {
		return tags.get(i);
	}
	
	@Override
	public String toString() {
		return tags.toString();
	}
	
	public static LogTags build(String... nameValues) {
		return new LogTags().addTags(nameValues);
	}
	
}
