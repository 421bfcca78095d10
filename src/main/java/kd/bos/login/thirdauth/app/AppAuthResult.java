/*
 * Plain holder for a third-party app authentication: whether it succeeded, the user's identifier
 * type and value, and an error message. Unlike UserAuthResult it does no validation when success
 * is set.
 */
package kd.bos.login.thirdauth.app;

public class AppAuthResult {
	/**
	 * 是否授权成功
	 */
	boolean isSucceed;
	/**
	 * 授权用户标识类型
	 */
	UserType userType;
	/**
	 * 授权用户唯一标识
	 */
	String userFlag;
	/**
	 * 错误信息
	 */
	String errorMessage;

	public boolean isSucceed() {
		return isSucceed;
	}

	public void setSucceed(boolean isSucceed) {
		this.isSucceed = isSucceed;
	}

	public UserType getUserType() {
		return userType;
	}

	public void setUserType(UserType userType) {
		this.userType = userType;
	}

	public String getUserFlag() {
		return userFlag;
	}

	public void setUserFlag(String userFlag) {
		this.userFlag = userFlag;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}
