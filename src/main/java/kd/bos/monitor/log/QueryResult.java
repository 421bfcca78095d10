package kd.bos.monitor.log;

import java.util.List;

/**
 * Code 0: rows in data; -1: an error in message; otherwise message is a download link.
 */
public class QueryResult {

	public String url;
	public String postData;

	private int code;
	private String message;
	private List<LogObject> data;

	public QueryResult(int code, String message) {
		this.code = code;
		this.message = message;
	}

	public QueryResult(List<LogObject> data) {
		this.code = 0;
		this.data = data;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public List<LogObject> getData() {
		return data;
	}
}
