/*
 * Holds one push message: id, range, type, sender, recipient, creation time, string properties and
 * body, each set once by the constructor into a final field. The properties map is stored by
 * reference, so later changes by the caller show through.
 */
package kd.bos.dataentity.message;

import java.time.ZonedDateTime;
import java.util.Map;

/**
 * 推送消息，由 PushMessageBuilder 构建
 */
public class PushMessage {
	private final String id;
	private final PushMessageRange range;
	private final PushMessageType type;
	private final String from;
	private final String to;
	private final ZonedDateTime createTime;
	private final Map<String, String> properties;
	private final Object body;

	public PushMessage(String id, PushMessageRange range, PushMessageType type, String from, String to,
			ZonedDateTime createTime, Map<String, String> properties, Object body) {
		this.id = id;
		this.range = range;
		this.type = type;
		this.from = from;
		this.to = to;
		this.createTime = createTime;
		this.properties = properties;
		this.body = body;
	}
}
