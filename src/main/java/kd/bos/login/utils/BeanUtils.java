package kd.bos.login.utils;

/**
 * Makes the plugin object of a configured class name.
 */
public class BeanUtils {

	public static Object getBean(String className) {
		try {
			return Class.forName(className).newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("cannot create " + className, e);
		}
	}
}
