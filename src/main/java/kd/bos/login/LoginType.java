package kd.bos.login;

/**
 * How the login filter signs users in (configuration login.type).
 */
public enum LoginType {
	YUNZHIJIA, STANDALONE, MOBILE;
}
