/*
 * Holds the outcome of a user authentication: success flag, error text, the kind of user
 * identifier and its value, joined eids and an account id. Success can be set to true only after
 * userType is set to something other than Unknown and user is non-null. Callers must therefore set
 * both before calling setSucess(true).
 */
package kd.bos.login.thirdauth;

import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;

public final class UserAuthResult {
	private static Log logger = LogFactory.getLog(UserAuthResult.class);
	private boolean sucess;
	private String errDesc;
	/**
	 * Starts as Unknown, so a result cannot be marked successful until a real identifier type is
	 * set.
	 */
	private UserProperType userType = UserProperType.Unknown;
	private Object user;
	private List<Long> joinedEids;
	private String accountId;

	public UserAuthResult() {
	}

	public boolean isSucess() {
		return this.sucess;
	}

	/**
	 * Setting false always stores the value. Setting true first runs checkUser, and its exception
	 * is logged and rethrown as a RuntimeException carrying the stack trace text, which leaves the
	 * flag unchanged.
	 */
	public void setSucess(boolean sucess) {
		try {
			if ((!sucess) || (checkUser())) {
				this.sucess = sucess;
			}
		} catch (Exception e) {
			logger.error(e);
			throw new RuntimeException(
					ExceptionUtils.getExceptionStackTraceMessage(e));
		}
	}

	private boolean checkUser() throws Exception {
		if (this.userType == UserProperType.Unknown) {
			throw new Exception("用户唯一标识类型不能为空。");
		}
		if (this.user == null) {
			throw new Exception("用户唯一标识不能为空。");
		}

		return true;
	}

	public String getErrDesc() {
		return this.errDesc;
	}

	public void setErrDesc(String errDesc) {
		this.errDesc = errDesc;
	}

	public UserProperType getUserType() {
		return this.userType;
	}

	public void setUserType(UserProperType userType) {
		this.userType = userType;
	}

	public Object getUser() {
		return this.user;
	}

	public void setUser(Object userId) {
		this.user = userId;
	}

	public List<Long> getJoinedEids() {
		return joinedEids;
	}

	public void setJoinedEids(List<Long> joinedEids) {
		this.joinedEids = joinedEids;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

}
