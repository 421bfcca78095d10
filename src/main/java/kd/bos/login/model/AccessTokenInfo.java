/*
 * Maps a JSON-shaped answer: an int error code, a description text, and a nested Data holding the
 * access token and uid. Field and accessor names keep their underscores, so mappers working from
 * accessor names use the same keys.
 */
package kd.bos.login.model;

/**
 * The access-token answer of the collaboration platform.
 */
public class AccessTokenInfo {

	/**
	 * Reads 0 when the answer leaves it out.
	 */
	private int errcode;

	private String description_cn;

	private Data data;

	public int getErrcode() {
		return errcode;
	}

	public void setErrcode(int errcode) {
		this.errcode = errcode;
	}

	public String getDescription_cn() {
		return description_cn;
	}

	public void setDescription_cn(String description_cn) {
		this.description_cn = description_cn;
	}

	public Data getData() {
		return data;
	}

	public void setData(Data data) {
		this.data = data;
	}

	public static class Data {

		private String access_token;

		private String uid;

		public String getAccess_token() {
			return access_token;
		}

		public void setAccess_token(String access_token) {
			this.access_token = access_token;
		}

		public String getUid() {
			return uid;
		}

		public void setUid(String uid) {
			this.uid = uid;
		}
	}
}
