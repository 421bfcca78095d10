/*
 * getAllClassByPackageName finds every class-path root that holds the package's folder. It walks
 * folders recursively or scans jar entries by prefix, and collects each class through addClass.
 * Roots whose protocol is neither file nor jar are skipped. Classes that fail to load are dropped,
 * so the list can be shorter than the number of class files found.
 */
package kd.bos.monitor.util;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Lists the classes of a package (and its sub-packages) from class folders and jars on the class
 * path.
 */
public class ClassUtil {

	public static List<Class<?>> getAllClassByPackageName(Package pkg) {
		String packageName = pkg.getName();
		String path = packageName.replace('.', '/');
		List<Class<?>> classes = new ArrayList<>();
		// The thread's context class loader is used first, and this class's own loader only when
		// the context loader is null.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader == null) {
			loader = ClassUtil.class.getClassLoader();
		}
		try {
			Enumeration<URL> urls = loader.getResources(path);
			// Each root is scanned on its own, so a class present in two roots is added twice.
			while (urls.hasMoreElements()) {
				URL url = urls.nextElement();
				if ("file".equals(url.getProtocol())) {
					// The URL path is decoded so that folders with spaces, which appear in URLs as
					// %20, are found on disk.
					addFromDirectory(new File(URLDecoder.decode(url.getFile(), "UTF-8")), packageName, loader, classes);
				} else if ("jar".equals(url.getProtocol())) {
					try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
						Enumeration<JarEntry> entries = jar.entries();
						while (entries.hasMoreElements()) {
							String name = entries.nextElement().getName();
							// The trailing "/" stops a sibling such as a package named
							// postfunctionx from matching when postfunction is asked for, while
							// sub-package entries still match. Cutting six characters turns
							// "a/B.class" into "a.B".
							if (name.startsWith(path + "/") && name.endsWith(".class")) {
								addClass(name.substring(0, name.length() - 6).replace('/', '.'), loader, classes);
							}
						}
					}
				}
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		return classes;
	}

	private static void addFromDirectory(File dir, String packageName, ClassLoader loader, List<Class<?>> classes) {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				// Each sub-folder name extends the package name, so classes in sub-packages get
				// their full names. Inner class files such as A$1.class are included too.
				addFromDirectory(file, packageName + "." + file.getName(), loader, classes);
			} else if (file.getName().endsWith(".class")) {
				addClass(packageName + "." + file.getName().substring(0, file.getName().length() - 6), loader, classes);
			}
		}
	}

	private static void addClass(String className, ClassLoader loader, List<Class<?>> classes) {
		try {
			// Passing false for initialize means static initialisers do not run just because a
			// class was listed.
			classes.add(Class.forName(className, false, loader));
		} catch (Throwable e) {
			// a class that can't be loaded is left out
		}
	}
}
