package kd.tools.log.query;

import java.util.List;

/**
 * What a log query returns: code 0 with the matching log objects, or a non-zero code with a message.
 */
public class QueryResult {
	private int code;
	private String msg;
	private List<LogObject> data;

	public QueryResult() {
	}

	public QueryResult(int code, String msg) {
		this.code = code;
		this.msg = msg;
	}

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public List<LogObject> getData() {
		return data;
	}

	public void setData(List<LogObject> data) {
		this.data = data;
	}
}
