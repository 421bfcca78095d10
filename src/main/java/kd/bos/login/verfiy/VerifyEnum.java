package kd.bos.login.verfiy;

public enum VerifyEnum {
	DB_DRIVER, DB_URL, E_ID, USER_ID, OPEN_ID, ORGNIZATION_ID, USER_TYPE, TRUE_NAME, PHONE, APP_ID;
}
