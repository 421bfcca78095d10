/*
 * Keeps one factory per extension type in a shared concurrent map. Each factory reads its
 * name-to-class table once when built. It then creates the named implementation on first request
 * through a no-argument constructor and returns that same instance afterwards.
 */
package kd.tools.log.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Named implementations of an extension type, registered in the resource
 * /META-INF/kd-extensions/&lt;type's class name&gt; as name=implementation class lines; each is created once.
 */
public class ExtensionFactory<T> {
	private static final Map<Class<?>, ExtensionFactory<?>> factories = new ConcurrentHashMap<>();
	private final Class<T> type;
	private final Properties names = new Properties();
	private final Map<String, T> extensions = new ConcurrentHashMap<>();

	private ExtensionFactory(Class<T> type) {
		this.type = type;
		try (InputStream in = type.getResourceAsStream("/META-INF/kd-extensions/" + type.getName())) {
			if (in != null) {
				// With no resource the table stays empty, so every getExtension call fails with
				// IllegalArgumentException.
				names.load(in);
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot read the extensions of " + type.getName(), e);
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> ExtensionFactory<T> getExtensionFacotry(Class<T> type) {
		return (ExtensionFactory<T>) factories.computeIfAbsent(type, ExtensionFactory::new);
	}

	public T getExtension(String name) {
		// If creation throws, no entry is stored, so a later call with the same name tries again.
		return extensions.computeIfAbsent(name, n -> {
			String className = names.getProperty(n);
			if (className == null) {
				throw new IllegalArgumentException("no extension '" + n + "' of " + type.getName());
			}
			try {
				// Surrounding spaces are trimmed from the class name; type.cast throws
				// ClassCastException if the class is not a T.
				return type.cast(Class.forName(className.trim()).newInstance());
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("cannot create extension " + className, e);
			}
		});
	}
}
