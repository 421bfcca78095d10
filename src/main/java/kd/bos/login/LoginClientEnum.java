/*
 * Kinds of client a login can come from: web, mobile or API.
 */
package kd.bos.login;

public enum LoginClientEnum {
	WEB, MOBILE, API;
}
