/*
 * Periodic cleanup task for the Ceph-backed dataset cache, doing work only when
 * algo.storage.datasetcache.type is ceph. Each run first releases pooled HTTP connections that
 * have been leased for at least 300 seconds, reaching the pool's private fields by reflection. It
 * then walks every container in the account and deletes those whose stored createTime plus timeout
 * lies in the past.
 */
package kd.bos.algo.storage.ceph;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.http.pool.AbstractConnPool;
import org.apache.http.pool.PoolEntry;
import org.javaswift.joss.exception.NotFoundException;
import org.javaswift.joss.model.Container;
import org.javaswift.joss.model.StoredObject;

public class CephResourceRecycle implements Runnable {
	private static CephStorageServiceSwift cephswift;

	@Override
	public void run() {
		if (!"ceph".equals(System.getProperty("algo.storage.datasetcache.type"))) {
			return;
		}
		if (null == cephswift) {
			cephswift = CephStorageServiceSwift.getInstance();
		}
		closeIdleConnections(300, TimeUnit.SECONDS);
		List<String> containers = listContainer();
		for (String cname : containers) {
			try {
				String createTime = get_is_Content(cname, "createTime");
				String timeout = get_is_Content(cname, "timeout");
				// Both objects must hold whole numbers, read as milliseconds against the clock;
				// createTime 1000 and timeout 500 expire at 1500, and the container goes once the
				// clock passes 1500.
				long expireTime = Long.valueOf(createTime) + Long.valueOf(timeout);
				if (System.currentTimeMillis() > expireTime) {
					ICephStorageService cephService = CephStorageServiceSwift.getInstance();
					cephService.deleteBucket(cname);
				}
			} catch (Exception e) {
				if (e instanceof NotFoundException) {
					continue;
				}
			}
		}
	}

	private void closeIdleConnections(int idletime, TimeUnit tunit) {
		// Reads the manager's private pool field and then that pool's leased set; a field absent
		// from the class chain yields null here.
		AbstractConnPool pool = (AbstractConnPool) getFiledValue("pool", cephswift.getConnectionManager());
		Set<PoolEntry> set = (Set<PoolEntry>) getFiledValue("leased", pool);
		// Copied to an array first because release changes the leased set during the loop.
		PoolEntry[] pa = set.toArray(new PoolEntry[set.size()]);
		long time = tunit.toMillis(idletime);
		if (time < 0) {
			time = 0;
		}
		long deadline = System.currentTimeMillis() - time;
		for (PoolEntry entry : pa) {
			if (entry.getUpdated() <= deadline) {
				// Passing false marks the entry as not reusable, so it is closed rather than
				// handed out again.
				pool.release(entry, false);
			}
		}
	}

	/**
	 * Searches the class and its superclasses, stopping before Object, so inherited private fields
	 * are found.
	 */
	private Object getFiledValue(String filedName, Object obj) {
		Class clazz = obj.getClass();
		Field field = null;
		while (clazz != Object.class) {
			try {
				field = clazz.getDeclaredField(filedName);
			} catch (Exception e) {
				clazz = clazz.getSuperclass();
				continue;
			}
			break;
		}
		if (field == null) {
			return null;
		}
		field.setAccessible(true);
		try {
			return field.get(obj);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private List<String> listContainer() {
		List<String> list = new ArrayList<>();
		Collection<Container> containers = cephswift.getAccount().list();
		for (Container currentContainer : containers) {
			list.add(currentContainer.getName());
		}
		return list;
	}

	/**
	 * Joins lines without separators using the platform charset, so a stored "1000\n" reads as
	 * "1000".
	 */
	private String get_is_Content(String containerName, String objectName) throws IOException {
		StringBuffer sb = new StringBuffer();
		try (InputStream in = getObject(containerName, objectName);) {
			try (BufferedReader br = new BufferedReader(new InputStreamReader(in));) {
				String line = null;
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
			}
		}
		return sb.toString();
	}

	private InputStream getObject(String containerName, String objectName) {
		Container container = cephswift.getAccount().getContainer(containerName);
		StoredObject object = container.getObject(objectName);
		return object.downloadObjectAsInputStream();
	}
}
