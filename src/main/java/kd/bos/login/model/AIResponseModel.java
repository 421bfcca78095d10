package kd.bos.login.model;

/**
 * The answer of an AI login step: success and its data or message.
 */
public class AIResponseModel {

	private boolean success;

	private Object data;

	public AIResponseModel(boolean success, Object data) {
		this.success = success;
		this.data = data;
	}

	public boolean isSuccess() {
		return success;
	}

	public Object getData() {
		return data;
	}
}
