/*
 * Keeps a type and a map of tag values in the order they were first added; tag calls chain, and
 * toString prints the type, a space, then the map.
 */
package kd.bos.logging.logback.report;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A typed set of tags sent through AuditReports.
 */
public class ReportObject {

	private String type;
	private Map<String, String> tags = new LinkedHashMap<>();

	public ReportObject tag(String name, String value) {
		// A repeated name replaces the earlier value but keeps the position it was first added at.
		tags.put(name, value);
		return this;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public String toString() {
		return type + " " + tags;
	}

}
