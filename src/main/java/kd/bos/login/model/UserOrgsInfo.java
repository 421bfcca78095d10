package kd.bos.login.model;

import java.util.List;

/**
 * The organisations of a user, as the collaboration platform answers them.
 */
public class UserOrgsInfo {

	private int errcode;

	private List<Data> data;

	public int getErrcode() {
		return errcode;
	}

	public void setErrcode(int errcode) {
		this.errcode = errcode;
	}

	public List<Data> getData() {
		return data;
	}

	public void setData(List<Data> data) {
		this.data = data;
	}

	public static class Data {

		private String eid;

		public String getEid() {
			return eid;
		}

		public void setEid(String eid) {
			this.eid = eid;
		}
	}
}
