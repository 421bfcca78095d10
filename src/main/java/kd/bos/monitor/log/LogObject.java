/*
 * Holds one log record as a plain mutable bean of eighteen String fields, each with a getter and
 * setter that store and return the value unchanged. Nothing is parsed, checked or converted, so
 * numeric values such as the source line and both time fields stay text. A field that no setter
 * was called for reads back as null.
 */
package kd.bos.monitor.log;

/**
 * One log record found by a LogQuery.
 */
public class LogObject {

	private String appName;
	private String instanceId;
	private String level;
	/**
	 * Kept as a String, so line numbers compare and sort as text: for example "9" sorts after
	 * "10".
	 */
	private String line;
	private String className;
	private String methodName;
	private String message;
	/**
	 * Stored separately from message, and neither setter changes the other.
	 */
	private String message2;
	private String stacktrace;
	private String stacktrace2;
	/**
	 * time and timestamp are independent fields: setting one never updates the other, so code that
	 * fills both has to keep them consistent.
	 */
	private String time;
	private String traceId;
	private String tenantId;
	private String accountId;
	private String userId;
	private String userName;
	/**
	 * The class has no equals or hashCode, so two records with the same logid are still distinct
	 * objects in sets and maps.
	 */
	private String logid;
	private String timestamp;

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getInstanceId() {
		return instanceId;
	}

	public void setInstanceId(String instanceId) {
		this.instanceId = instanceId;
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

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage2() {
		return message2;
	}

	public void setMessage2(String message2) {
		this.message2 = message2;
	}

	public String getStacktrace() {
		return stacktrace;
	}

	public void setStacktrace(String stacktrace) {
		this.stacktrace = stacktrace;
	}

	public String getStacktrace2() {
		return stacktrace2;
	}

	public void setStacktrace2(String stacktrace2) {
		this.stacktrace2 = stacktrace2;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getTraceId() {
		return traceId;
	}

	public void setTraceId(String traceId) {
		this.traceId = traceId;
	}

	public String getTenantId() {
		return tenantId;
	}

	public void setTenantId(String tenantId) {
		this.tenantId = tenantId;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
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

	public String getLogid() {
		return logid;
	}

	public void setLogid(String logid) {
		this.logid = logid;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}
}
