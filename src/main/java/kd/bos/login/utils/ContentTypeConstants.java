/*
 * Content-Type values for CSS and JavaScript responses, both declaring UTF-8.
 */
package kd.bos.login.utils;

public class ContentTypeConstants {

	public static final String CSS = "text/css;charset=UTF-8";

	public static final String JS = "application/javascript;charset=UTF-8";
}
