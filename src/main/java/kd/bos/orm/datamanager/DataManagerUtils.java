/*
 * Builds data managers and supplies fixed data-loading settings. getDataManager loads the
 * implementation class by name through reflection, creates a new instance on each call and binds
 * it to the given entity type, while the remaining methods return constants.
 */
package kd.bos.orm.datamanager;

import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.SubSystemType;

/**
 * <p>
 * DataManagerUtils用于获取默认的{@code IDataManager}对象
 * 
 * @see IDataManager
 * 
 */
public final class DataManagerUtils {

	/**
	 * <p>
	 * 获取默认的IDataManager实现对象
	 * 
	 * @param dt {@code IDataEntityType}对象，该参数不能为空
	 * @return 默认的IDataManager实现对象。
	 */
	public static IDataManager getDataManager(IDataEntityType dt) {
		if (dt == null) {
			throw new ORMArgInvalidException("??????",
					ResManager.loadKDString("创建一个数据管理器DataManager失败,实体类型IDataEntityType不能为空！", "002032030001543",
							SubSystemType.BOS));
		}
		IDataManager manager = null;
		try {
			// The class is resolved by name at run time, so it must be on the classpath; the three
			// checked reflection failures are rethrown unchecked.
			manager = (IDataManager) Class.forName("kd.bos.orm.dataentity.DataManagerImplement")
					.newInstance();
		} catch (InstantiationException | IllegalAccessException | ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
		manager.setDataEntityType(dt);
		return manager;
	}

	/**
	 * 获取数据加载时，数据中心默认的分批对象的大小
	 * 
	 * @return 数据加载时，数据中心默认的分批对象的大小
	 */
	public static int getBatchSize() {
		// Fixed at 5000; no configuration is read.
		return 5000;
	}

	/**
	 * 通过存储过程方法获取子实体时，如果总记录为0，是否返回一个长度为0的数组，
	 * 
	 * @return 如果总记录为0，是否返回一个长度为0的数组，默认为true。
	 */
	public static boolean getAlwaysReturnArray() {
		return true;
	}

	/**
	 * <p>
	 * 获取是否将元数据信息缓存到宿主机内存中的配置，默认为true。
	 * 
	 * @return 是否将元数据信息缓存到宿主机内存中的配置，默认为true。
	 */
	public static boolean getCacheMetadata() {
		return true;
	}

	/**
	 * <p>
	 * 获取标识当在加载数据过程中，如果加载不到某些数据，是否抛出异常的配置，默认为true。
	 * 
	 * @return 标识当在加载数据过程中，如果加载不到某些数据，是否抛出异常的配置，默认为true。
	 */
	public static boolean getThrowExceptionWhenNotFind() {
		return true;
	}

	/**
	 * <p>
	 * 获取标识在复制聚合对象时，单表多条复制是否使用数据库提供的BulkCopy进行批量复制的配置项，默认为false。
	 * 
	 * @return BulkCopy开关，默认false
	 */
	public static boolean getBulkCopy() {
		return false;
	}
}
