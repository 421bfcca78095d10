/*
 * Carries one log entry's fields as plain strings, each null until its setter runs. Every property
 * has a getter and setter named after its field. Nothing is parsed, trimmed or checked, so a value
 * reads back exactly as it was set.
 */
package kd.tools.log.query;

/**
 * One log entry found by a query; HttpESLogQuery fills its properties by name from the hit's columns
 * (a nested column such as logtags.traceId under the part after the dot).
 */
public class LogObject {
	/**
	 * The name is all lower-case, so its accessors are getLogid and setLogid rather than getLogId.
	 */
	private String logid;
	private String appName;
	private String className;
	private String exceptionClass;
	private String exceptionMessage;
	private String hostName;
	/**
	 * ip and serviceIp are separate fields; nothing here fills one from the other.
	 */
	private String ip;
	private String level;
	/**
	 * Kept as a string, not a number; a caller wanting arithmetic must parse it.
	 */
	private String line;
	private String message;
	private String methodName;
	private String stacktrace;
	private String type;
	/**
	 * traceId, spanId and requestId are independent strings with no link kept between them.
	 */
	private String traceId;
	private String client;
	private String nodeName;
	private String orgId;
	private String requestId;
	private String serviceIp;
	private String spanId;
	private String tenantId;
	private String userAgent;
	private String userId;
	private String userName;
	/**
	 * timestamp and time are both kept as given; nothing here converts between them or keeps them
	 * consistent.
	 */
	private String timestamp;
	private String time;

	public String getLogid() {
		return logid;
	}

	/**
	 * Stores the value as given; null clears it.
	 */
	public void setLogid(String logid) {
		this.logid = logid;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getExceptionClass() {
		return exceptionClass;
	}

	public void setExceptionClass(String exceptionClass) {
		this.exceptionClass = exceptionClass;
	}

	public String getExceptionMessage() {
		return exceptionMessage;
	}

	public void setExceptionMessage(String exceptionMessage) {
		this.exceptionMessage = exceptionMessage;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(String hostName) {
		this.hostName = hostName;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getLine() {
		return line;
	}

	public void setLine(String line) {
		this.line = line;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public String getStacktrace() {
		return stacktrace;
	}

	public void setStacktrace(String stacktrace) {
		this.stacktrace = stacktrace;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getTraceId() {
		return traceId;
	}

	/**
	 * Stores the value as given; setting it again overwrites the earlier value.
	 */
	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}

	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public String getNodeName() {
		return nodeName;
	}

	public void setNodeName(String nodeName) {
		this.nodeName = nodeName;
	}

	public String getOrgId() {
		return orgId;
	}

	public void setOrgId(String orgId) {
		this.orgId = orgId;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getServiceIp() {
		return serviceIp;
	}

	public void setServiceIp(String serviceIp) {
		this.serviceIp = serviceIp;
	}

	public String getSpanId() {
		return spanId;
	}

	public void setSpanId(String spanId) {
		this.spanId = spanId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getTimestamp() {
		return timestamp;
	}

	/**
	 * No format is enforced on the stored text.
	 */
	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}
}
