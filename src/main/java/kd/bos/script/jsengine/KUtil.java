/*
 * Gathers helper routines for the script engine. They list the annotated method names a class
 * exposes to scripts, log to the console with a class tag, read UTF-8 definition text from class
 * resources or URLs, and parse that text into name/value pairs or plain entries. Both parsers
 * share one grammar: text is split into lines on CR or LF and each line on semicolons, and blank
 * items or items starting with # are ignored. split underlies both and keeps or drops empty tokens
 * on request.
 */
package kd.bos.script.jsengine;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.util.io.IO;

import org.mozilla.javascript.annotations.JSFunction;
import org.mozilla.javascript.annotations.JSGetter;
import org.mozilla.javascript.annotations.JSSetter;
import org.mozilla.javascript.annotations.JSStaticFunction;

public final class KUtil {

	/**
	 * 获取到所有可以到出到js的方法。包含(static)普通方法、(get/set)属性两类方法。
	 */
	static String[] getExportNames(Class<?> objCls) {
		// A TreeSet sorts the names and collapses overloads, and getter/setter pairs that share a
		// method name, into one entry.
		Set<String> set = new TreeSet<String>();
		for (Method method : objCls.getMethods()) {
			if (method.getAnnotation(JSFunction.class) != null
					|| method.getAnnotation(JSStaticFunction.class) != null
					|| method.getAnnotation(JSGetter.class) != null
					|| method.getAnnotation(JSSetter.class) != null) {
				set.add(method.getName());
			}
		}
		return set.toArray(new String[set.size()]);
	}
	
	static void devLog(Object instance, String msg) {
		devLog(instance == null ? null : instance.getClass(), msg);
	}

	static void devLog(Class<?> cls, String msg) {
		if (cls != null) {
			// With a null class the message is printed without a tag.
			msg = "[" + cls.getSimpleName() + "] " + msg;
		}
		IO.out.println(msg);
	}

	static String loadDefineFile(String path) {
		// The path is resolved against the KScope class, so a path without a leading slash is
		// relative to its package.
		InputStream is = KScope.class.getResourceAsStream(path);
		return loadDefineFile(is);
	}

	static String loadDefineFile(URL url) {
		try {
			InputStream is = url.openStream();
			return loadDefineFile(is);
		} catch (Exception e) {
			throw KRuntime.wrapRuntimeException(e);
		}
	}

	private static String loadDefineFile(InputStream is) {
		try {
			InputStreamReader fr = new InputStreamReader(is, "UTF-8");
			StringBuffer sb = new StringBuffer();
			char[] buf = new char[1024];
			int size;
			// Reads in 1024-character chunks until the end of the stream.
			while ((size = fr.read(buf)) != -1) {
				sb.append(buf, 0, size);
			}
			fr.close();
			return sb.toString();
		} catch (Exception e) {
			throw KRuntime.wrapRuntimeException(e);
		} finally {
			// The stream is closed again here so it is released even when reading fails.
			try { is.close(); } catch (IOException e) {throw KRuntime.wrapRuntimeException(e);}
		}
	}

	static List<String[]> toDefineVarConfig(String defs) throws IOException {
		String[] lines = split(defs, true, '\r', '\n');
		List<String[]> ret = new ArrayList<>(lines.length);
		for (String line : lines) {
			line = line.trim();
			// Whole lines starting with # are comments. A # after a semicolon starts a comment
			// only for that segment, so "a=1;#b=2" keeps only a.
			if (line.length() == 0 || line.startsWith("#"))
				continue;
			String[] segs = split(line, true, ';');
			for (String seg : segs) {
				seg = seg.trim();
				if (seg.length() == 0 || seg.startsWith("#"))
					continue;
				int pos = seg.indexOf('=');
				// Segments without = are dropped. The name and value are trimmed and a trailing =
				// gives an empty value, so "x = " yields x and an empty string.
				if (pos != -1) {
					String name = seg.substring(0, pos).trim();
					String value = (pos == seg.length() - 1) ? "" : seg.substring(pos + 1).trim();
					ret.add(new String[] { name, value });
				}
			}
		}
		return ret;
	}

	static List<String> toDefineClassConfig(String defs) throws IOException {
		String[] lines = split(defs, true, '\r', '\n');
		List<String> ret = new ArrayList<>(lines.length);
		for (String line : lines) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#"))
				continue;
			String[] segs = split(line, true, ';');
			for (String seg : segs) {
				seg = seg.trim();
				if (seg.length() == 0 || seg.startsWith("#"))
					continue;
				// Each non-comment segment is kept as one entry, so "a.B; c.D" gives a.B and c.D.
				ret.add(seg);
			}
		}
		return ret;
	}

	
	static String[] split(String value, boolean withoutEmpty, char... delim) {
		if (value == null || value.length() ==0) {
			// Empty input yields no tokens when empties are dropped, or a single empty token
			// otherwise.
			return withoutEmpty ? new String[0] : new String[] { "" };
		}
		if (delim.length > 0) {// 有分隔符时
			List<String> ret = new ArrayList<String>();
			String split = new StringBuffer().append(delim).toString();
			
			char[] chs = value.toCharArray();
			StringBuffer token = new StringBuffer();
			for(int i=0,n=chs.length;i<n;i++){
				char ch = chs[i];
				// Any character listed in delim ends the current token. With withoutEmpty set,
				// tokens are trimmed and blank ones are skipped.
				if(split.indexOf(ch) != -1) {
					if (withoutEmpty) {
						if (token.toString().trim().length() > 0)
							ret.add(token.toString().trim());
					} else {
						ret.add(token.toString());
					}
					token.setLength(0);
				}else{
					token.append(ch);
				}
			}
			//无论token是否空,最后再加这一下,才能确保列数对齐.
			if (split.indexOf(chs[chs.length - 1]) != -1) {// 如果最后一个字符是split字符,要加多一个空的token
				if (!withoutEmpty)
					ret.add("");
			} else {// 不是以split字符结束的字符串
				if (withoutEmpty) {
					if (token.toString().trim().length() > 0)
						ret.add(token.toString().trim());
				} else {
					ret.add(token.toString());
				}
			}
			return ret.toArray(new String[ret.size()]);
		} else {// 没有分隔符时
			// Without delimiters the whole value is one token. When withoutEmpty is set, that
			// token is trimmed and dropped if blank.
			if (withoutEmpty) value = value.trim();
			return value.length() == 0 ? new String[0] : new String[] { value };
		}
	}

}
