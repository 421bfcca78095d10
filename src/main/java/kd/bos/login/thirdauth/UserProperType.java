/*
 * Kinds of identifier that can name a user in an authentication result, with Unknown as the unset
 * value.
 */
package kd.bos.login.thirdauth;

public enum UserProperType {

	Unknown, Mobile, Email, YunzhijiaUId, WorkerNumber, UserName;

	private UserProperType() {
	}

	/**
	 * Compares against the exact, case-sensitive constant name, so "Email" resolves while "email"
	 * and null both return null instead of throwing.
	 */
	public static UserProperType getUserProperTypeByString(String userType) {
		UserProperType returnValue = null;
		if (userType != null) {
			for (UserProperType userPropertyType : values()) {
				if (userType.equals(userPropertyType.toString())) {
					returnValue = userPropertyType;
					break;
				}
			}
		}
		return returnValue;
	}

}
