/*
 * Outcome of a script check. A new instance is invalid with no message; KErrorCollector only ever
 * sets it invalid and fills in the joined error text.
 */
package kd.bos.script;

/**
 * 脚本校验结果。
 *
 */
public class ScriptValidateResult {

	private boolean valid;
	private String message;

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
