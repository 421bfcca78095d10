/*
 * Wraps one pooled data source with its DBConfig and a sharing count so that several holders can
 * use one pool. The count starts at 1 for the creator; increaseSharingCount adds a holder and
 * close removes one. The creator's subclasses shut the pool once noSharing sees zero or less.
 * getDataSource returns a tracing wrapper, while getXDataSource exposes the pool itself.
 */
package kd.bos.db.datasource;

import java.util.concurrent.atomic.AtomicInteger;

import javax.sql.DataSource;

import kd.bos.db.datasource.x.XDataSource;
import kd.bos.trace.instrument.jdbc.DataSourceAOP;

public class DataSourceInfo implements AutoCloseable {
	
	private DataSource dataSource;		//被增强过的
	private XDataSource xdataSource;	//原始数据源
	private String routeKey;
	private DBConfig conf;
	
	/**
	 * 生成一个临时的DataSourceInfo
	 * 创建的DataSourceInfo被返回时，调用方如果不打算复用，再调用一下其close()
	 * 
	 * @param dsi
	 * @param url
	 */
	public static DataSourceInfo replace(DataSourceInfo dsi, String url) {
		// Uses a fresh manager only for its default properties and pool type. The result is added
		// to no group here and starts with a count of 1, so a single close releases its pool.
		DataSourceManager dm = new DataSourceManager();
		// A copy: the DBConfig that dsi holds keeps its URL and sharing id.
		DBConfig dbInfo = dsi.getDBConfig().copy();
		dbInfo.url = url;
		return DataSourceInfoCreator.createDataSource(dbInfo, dm.getDataSourceConfig(), dm.getDataSourceType());
	}
	
	private AtomicInteger sharingCount = new AtomicInteger(1);
	
	DataSourceInfo(XDataSource dataSource, DBConfig conf) {
		this.xdataSource = dataSource;
		// The wrapper's toString appends live pool status, so any log of this object shows pool
		// figures.
		this.dataSource = new DataSourceAOP(dataSource) {
			public String toString() {
				return super.toString() + "-" + dataSource.getPoolStatus();
			}
		};
		this.conf = conf;
		this.routeKey = conf.getRouteKey();
	}
	
	public DataSource getDataSource() {
		return this.dataSource;
	}
	
	XDataSource getXDataSource() {
		return this.xdataSource;
	}

	boolean askForSharing(DBConfig conf) {
		return this.conf.canSharing(conf);
	}
	
	void increaseSharingCount() {
		sharingCount.incrementAndGet();
	}
	
	String getRouteKey() {
		return this.routeKey;
	}
	
	public DBConfig getDBConfig() {
		return conf;
	}
	
	boolean noSharing() {
		return sharingCount.get() <= 0;
	}
	
	@Override
	public void close() throws Exception{
		sharingCount.decrementAndGet();
	}
	
	public String toString() {
		return "dataSource=" + dataSource + ", sharingCount=" + sharingCount.get() 
			+ ", readOnly=" + conf.isReadOnly() 
			+ ", loadFactor=" + conf.getLoadFactor(); 
	}
}
