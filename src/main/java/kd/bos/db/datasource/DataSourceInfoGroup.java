/*
 * Groups one writable data source and its readable sources under a key, and chooses which one
 * serves each request. The constructor and add both pass each source through doAdd. initBalancing
 * then rebuilds the weight array and the read-only config list from rList, so the balancer's
 * indexes always line up with rList positions. serve returns the writable source unless the
 * request is read-only, readable sources exist, and DB has both read splitting and read-only-first
 * switched on; only then does the balancer pick an index into rList.
 */
package kd.bos.db.datasource;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.datasource.x.XDataSource;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

class DataSourceInfoGroup implements AutoCloseable {
	
	private static Log logger = LogFactory.getLog(DataSourceInfoGroup.class);
	
	/**
	 * 数据源组的标识
	 */
	private String key;
	
	/**
	 * 负载均衡器
	 */
	private SmoothWeightedBalancing balancing;

	/**
	 * 写库数据源信息
	 */
	private DataSourceInfo rw;
	
	/**
	 * 读库数据源信息列表
	 */
	private List<DataSourceInfo> rList = new ArrayList<>();
	
	private List<DBConfig> readOnlyDBConfigs;
	
	DataSourceInfoGroup(String key, DataSourceInfo... dss) {
		this.key = key;
		for (DataSourceInfo ds : dss) {
			doAdd(ds);
		}
		initBalancing();
	}
	
	private void initBalancing() { 
		readOnlyDBConfigs = new ArrayList<>();
		
		// With no weighted readable source, the writable one becomes the sole read target, so
		// rList is empty only when there is no writable source either.
		if(rList.size() == 0 && rw != null) {
			rList.add(rw);
		}
		
		int i = 0;
		int[] weights = new int[rList.size()];
		for (DataSourceInfo ds : rList) {
			weights[i++] = ds.getDBConfig().getLoadFactor();
			if(ds.getDBConfig().isReadOnly()) {
				readOnlyDBConfigs.add(ds.getDBConfig());
			}
		}
		
		//如果只配置一个并且是读写库,权重默认为1
		if (weights.length == 1 && rList.get(0) == rw && weights[0] <= 0) {
			// Example: a lone writable source with load factor 0 is skipped by doAdd and added
			// back above, and it gets weight 1 here instead of 0.
			weights[0] = 1;
		}
		
		balancing = new SmoothWeightedBalancing(weights);
		
		readOnlyDBConfigs = ImmutableList.copyOf(readOnlyDBConfigs);
	}
	
	private void doAdd(DataSourceInfo ds) {
		// A second non-read-only source is rejected. Any source with a load factor of 0 or below
		// stays out of rList, so the balancer never picks it.
		if (!ds.getDBConfig().isReadOnly()) {
			if (rw != null) {
				String msg = "不允许有两个或以上的 写库: 新加入=" + ds.getRouteKey() + '#' + ds.getDBConfig() 
								+ ", 已存在=" + rw.getRouteKey() + '#' + rw.getDBConfig();
				RuntimeException e = new RuntimeException(msg);
				logger.error(e);
				throw e;
			}
			rw = ds;
			if (ds.getDBConfig().getLoadFactor() > 0) {
				rList.add(ds);
			}
		} else {
			if (ds.getDBConfig().getLoadFactor() > 0) {
				rList.add(ds);
			}
		}
	}
	
	void add(DataSourceInfo ds) {
		doAdd(ds);
		initBalancing();
	}

	DataSourceInfo serve(boolean readOnly) {
		//非只读、无读库、未开启读写分离或未设置只读优先时使用写库
		if(!readOnly || rList.size() == 0 || !DB.isSplittingReadEnable() || (DB.isSplittingReadEnable() && !DB.isSplittingReadOnlyFirst())) {
			
			if (rw == null) {
				String msg = "数据中心未配置写库: " + key;
				logger.error(msg);
				throw new RuntimeException(msg);
			}
			return rw;
		}
		
		// This path can still return the writable source, since rList holds it when its load
		// factor is positive or when no readable source exists.
		int idx = balancing.getNextIndex();
		return rList.get(idx);
	}

	List<DBConfig> getReadOnlyDBConfigs() {
		return readOnlyDBConfigs;
	}
	
	boolean hasWriteDataSource() {
		return rw != null;
	}
	
	DataSourceInfo findForSharing(DBConfig conf) {
		if (!conf.readOnly) {
			if (rw != null && rw.askForSharing(conf)) {
				return rw;  
			}
		} else {
			for (DataSourceInfo ds : rList) {
				if (ds.askForSharing(conf)) {
					return ds;
				}
			}
		}
		return null;
	}
	
	@Override
	public void close() throws Exception {
		if (rw != null) { 
			rw.close();
		}
		
		// The writable source can also sit in rList, so the identity check keeps it from being
		// closed twice.
		for (DataSourceInfo dsi : rList ) {
			if (dsi != rw) {
				dsi.close();
			}
		} 
	}
	
	Set<XDataSource> getXDataSourceSet(){
		Set<XDataSource> set =  new HashSet<>();
		if(rw != null) {
			set.add(rw.getXDataSource());
		}
		if(rList.size() > 0) {
			for(DataSourceInfo dsi : rList) {
				set.add(dsi.getXDataSource());
			}
		}
		return set;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("balancing(" + balancing + ")");
		sb.append(", rw(" + rw + ")");
		
		if (rList.size() == 1 && rList.get(0) == rw) {
			sb.append(", r=rw");
		} else {
			sb.append(", r=([" + rList + "])");
			int n = rList.size();
			for (int i = 0; i < n; i++) {
				if (i > 0) {
					sb.append(", ");
				}
				DataSourceInfo dsi = rList.get(i);
				sb.append(dsi == rw? "rw" : dsi); 
			}
		}
		
		return sb.toString();
	}
}
