/*
 * Reads a classpath resource as UTF-8 text, resolved relative to this class's package unless the
 * path starts with '/'; any failure, including a missing resource, is rethrown unchecked.
 */
package kd.bos.monitor.util;

import com.google.common.io.CharStreams;

import java.io.InputStream;
import java.io.InputStreamReader;

public class TemplateUtil {

	public static String loadTemplate(String path) {
		try (InputStream inputstream = TemplateUtil.class.getResourceAsStream(path);
			InputStreamReader is = new InputStreamReader(inputstream,"UTF-8")) {
		return CharStreams.toString(is);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
