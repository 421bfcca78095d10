/*
 * Mirrors the children of one ZooKeeper node into a map of key to UTF-8 text, and fires a change
 * whenever a child appears, changes or disappears. refresh compares the child list against the map
 * and calls read for keys not seen yet; read fetches one child's data and fires only when the text
 * differs. ZooKeeper watches fire once, so each callback sets its watch again by rerunning refresh
 * or read. Both are synchronized, so the constructor and watch callbacks do not interleave their
 * updates.
 */
package kd.bos.config.client.zk;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.api.CuratorWatcher;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher.Event.EventType;

import kd.bos.config.client.Configuration;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.zk.ZKFactory;

/**
 * The children of one ZooKeeper node as keys, their UTF-8 data as values. Watches keep the values
 * current: an added, changed or removed child is fired to the listeners (removed with null).
 */
public class ZookeeperConfiguration extends Configuration {

	private static final Charset charset = Charset.forName("UTF-8");

	private final CuratorFramework client;
	private final String path;
	private final Map<String, String> values = new ConcurrentHashMap<>();

	/**
	 * Any event on the node reruns refresh, whether the node was created, deleted or its children
	 * changed.
	 */
	private final CuratorWatcher childrenWatcher = event -> refresh();
	private final CuratorWatcher dataWatcher = this::dataChanged;

	public ZookeeperConfiguration(String configUrl, String path) {
		this.client = ZKFactory.getZKClient(configUrl);
		this.path = path;
		try {
			refresh();
		} catch (Exception e) {
			throw new KDException(e, BosErrorCode.zookeepConfiguration, new Object[] { e.getMessage() });
		}
	}

	/**
	 * Rereads the child list; a missing node has no keys until it is created.
	 */
	private synchronized void refresh() throws Exception {
		List<String> children = Collections.emptyList();
		if (client.checkExists().usingWatcher(childrenWatcher).forPath(path) != null) {
			try {
				children = client.getChildren().usingWatcher(childrenWatcher).forPath(path);
			} catch (KeeperException.NoNodeException e) {
				// deleted meanwhile; the exists watch reports its return
			}
		}
		// Iterates a copy so keys can be removed from the map during the loop.
		for (String key : new ArrayList<>(values.keySet())) {
			if (!children.contains(key)) {
				values.remove(key);
				fireConfigurationChanged(key, null);
			}
		}
		for (String key : children) {
			if (!values.containsKey(key)) {
				read(key);
			}
		}
	}

	private void dataChanged(WatchedEvent event) throws Exception {
		// A deleted child is not handled here; the children watch on the parent removes its key
		// instead.
		if (event.getType() == EventType.NodeDataChanged) {
			read(event.getPath().substring(event.getPath().lastIndexOf('/') + 1));
		}
	}

	private synchronized void read(String key) throws Exception {
		byte[] data;
		try {
			data = client.getData().usingWatcher(dataWatcher).forPath(path + "/" + key);
		} catch (KeeperException.NoNodeException e) {
			return;
		}
		// Null data becomes empty text, and a first read has no old value, so every new key fires.
		String value = data == null ? "" : new String(data, charset);
		String oldValue = values.put(key, value);
		if (!value.equals(oldValue)) {
			fireConfigurationChanged(key, value);
		}
	}

	public Iterator<String> keys() {
		return values.keySet().iterator();
	}

	public String getProperty(String key, String defaultValue) {
		String value = values.get(key);
		return value == null ? defaultValue : value;
	}

}
