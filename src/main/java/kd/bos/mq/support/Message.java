/*
 * A plain serializable bean. MessageSerde writes and reads it whole with Java serialization, so
 * both the body and the RequestContext must be serializable.
 */
package kd.bos.mq.support;

import java.io.Serializable;

import kd.bos.context.RequestContext;

/**
 * 在队列中传递的消息: 消息体与发送方的 RequestContext, 事务消息另带 xid 与 routeKey
 */
public class Message implements Serializable {

	/**
	 * Changing this value makes messages encoded before the change fail to decode with
	 * InvalidClassException, which MessageSerde wraps in a KDException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Can be any serializable object. It comes back as Object after decoding, so the consumer
	 * casts it.
	 */
	private Object body;

	private RequestContext requestContext;

	private long innerId;

	private String transcationTag;

	private String routeKey;

	private String consumeSynchronizeTag;

	public Object getBody() {
		return body;
	}

	public void setBody(Object body) {
		this.body = body;
	}

	public RequestContext getRequestContext() {
		return requestContext;
	}

	public void setRequestContext(RequestContext requestContext) {
		this.requestContext = requestContext;
	}

	public long getInnerId() {
		return innerId;
	}

	public void setInnerId(long innerId) {
		this.innerId = innerId;
	}

	public String getTranscationTag() {
		return transcationTag;
	}

	public void setTranscationTag(String transcationTag) {
		this.transcationTag = transcationTag;
	}

	public String getRouteKey() {
		return routeKey;
	}

	public void setRouteKey(String routeKey) {
		this.routeKey = routeKey;
	}

	public void setConsumeSynchronizeTag(String consumeSynchronizeTag) {
		this.consumeSynchronizeTag = consumeSynchronizeTag;
	}

}
