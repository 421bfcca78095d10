/*
 * Fluent builder that collects the fields of a PushMessage and hands them all to its constructor
 * in build. Every setter returns the same builder, so calls chain. The defaults are the RootPage
 * range, the FormCommand type and an empty HashMap of properties; the other fields stay null until
 * set.
 */
package kd.bos.dataentity.message;

import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;

public class PushMessageBuilder {

	private String id;
	private PushMessageRange range;
	private PushMessageType type;
	private String from;
	private String to;
	private ZonedDateTime createTime;
	private Map<String, String> properties;
	private Object body;

	public PushMessageBuilder(){
		this.range = PushMessageRange.RootPage;
		this.type = PushMessageType.FormCommand;
		this.properties = new HashMap<>();
	}

	public static PushMessageBuilder create() {
		return new PushMessageBuilder();
	}

	public PushMessageBuilder id(String id) {
		this.id = id;
		return this;
	}

	public PushMessageBuilder range(PushMessageRange range) {
		this.range = range;
		return this;
	}

	public PushMessageBuilder type(PushMessageType type) {
		this.type = type;
		return this;
	}

	public PushMessageBuilder from(String from) {
		this.from = from;
		return this;
	}

	public PushMessageBuilder to(String to) {
		this.to = to;
		return this;
	}

	public PushMessageBuilder createTime(ZonedDateTime createTime) {
		this.createTime = createTime;
		return this;
	}

	public PushMessageBuilder setProperties(Map<String, String> properties) {
		// Replaces the map reference outright, so addProperty afterwards writes into the given
		// map; passing null makes addProperty throw NullPointerException.
		this.properties = properties;
		return this;
	}

	public PushMessageBuilder addProperty(String key, String value) {
		this.properties.put(key, value);
		return this;
	}

	public PushMessageBuilder body(Object body) {
		this.body = body;
		return this;
	}

	public PushMessage build() {
		// Can be called more than once; every call passes the same property map object.
		return new PushMessage(this.id, this.range, this.type, this.from, this.to, this.createTime, this.properties, this.body);
	}
}
