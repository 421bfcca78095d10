/*
 * Keeps one context per thread, created on first use by the thread-local supplier, that maps
 * config keys to environments and collects extra Closeables. close releases every environment and
 * then every Closeable, logging each failure and carrying on. It does this only when the
 * algo.autoCloseDataSet system property is absent or parses as true.
 */
package kd.bos.algo.env;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;

import kd.bos.util.ThreadLocals;

import org.apache.log4j.Logger;

public class ThreadContext implements Closeable {

	private static Logger logger = Logger.getLogger(ThreadContext.class);

	private static ThreadLocal<ThreadContext> tlContext = ThreadLocals.create(() -> new ThreadContext());
	private HashMap<String, Environment> envMap = new HashMap<>();
	private ArrayList<Closeable> allCloseable = new ArrayList<>();

	private static boolean autoReleaseWhenThreadDie = true;

	static {
		String autoCloseSetting = System.getProperty("algo.autoCloseDataSet");
		if (autoCloseSetting != null) {
			autoReleaseWhenThreadDie = Boolean.parseBoolean(autoCloseSetting);
		}
	}

	public void addEnv(Environment env) {
		// A later environment with the same config key replaces the earlier one in the map, so
		// close reaches only the last one.
		envMap.put(env.getConfig().getKey(), env);
	}

	public void close() {
		if (autoReleaseWhenThreadDie) {
			// Iterates over a copy so the map itself isn't walked while environments close.
			ArrayList<Environment> list = new ArrayList<>(envMap.size());
			list.addAll(envMap.values());
			for (Environment env : list) {
				try {
					env.close();
				} catch (Throwable t) {
					logger.error(t);
				}
			}
			envMap.clear();
			for (Closeable c : allCloseable) {
				try {
					c.close();
				} catch (Throwable t) {
					logger.error(t);
				}
			}
		}
	}

	public Environment getEnv(String algoKey) {
		return envMap.get(algoKey);
	}

	public void addStore(Closeable closer) {
		allCloseable.add(closer);
	}

	public static ThreadContext getCurrent() {
		return tlContext.get();
	}

	public static void addEnvironment(Environment env) {
		ThreadContext context = tlContext.get();
		context.addEnv(env);
	}
}
