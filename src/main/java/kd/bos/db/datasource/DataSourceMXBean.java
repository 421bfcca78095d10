/*
 * Declares the JMX monitoring view of data sources, pools and connections, with two operations
 * that switch connection stack capture on or off.
 */
package kd.bos.db.datasource;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 数据源及数据库连接的监控信息
 */
public interface DataSourceMXBean {
	
	/**
	 * 系统此时的时间
	 */
	Date now();
	
	/**
	 * 构建时的一些属性 
	 */
	Map<String, String> getDataSourceConfig();
	/**
	 * 采用了哪个数据源连接池
	 */
	String getDataSourcePoolType();
	  
	/**
	 * 返回应用的个数
	 */
	int getAppCount();
	
	/**
	 * 应用的ID
	 */
	Set<String> getAppIds();
	
	/**
	 * 返回创建的连接池数量
	 */
	int getDataSourcePoolCount();
	
	/**
	 * 连接池的汇总状态
	 */
	String getDataSourcePoolSummary();
	
	/**
	 * 数据源-应用统计
	 */
	Map<String, String> getDataSourceAppsMap();
	
	/**
	 * 当前活跃连接数量
	 */
	int getActiveConnectionCount();
	
	/**
	 * 已创建的连接数量
	 */
	long getCreatedConnectionCount();
	
	/**
	 * 获取当前活跃连接的栈信息
	 * 活跃连接数较多时，谨慎使用，该接口会消耗较多cpu和内存
	 * 只有连接创建时已开启连接栈监控(enableConnectionThreadStack或-Ddatasource.metric.connection.threadstack=true)，才会采集栈信息
	 */
	Map<String, List<String>> getActiveConnectionThreadStack();
	/**
	 * 创建时间最早的10个活跃连接的信息
	 */
	Map<String, List<String>> getActiveConnectionTop10LongTerm();
	
	/**
	 * 是否开启了连接栈的监控
	 */
	boolean isEnableConnectionThreadStack();

	/**
	 * 开启连接栈监控，会影响性能
	 */
	void enableConnectionThreadStack();
	
	/**
	 * 关闭连接栈监控
	 */
	void disenableConnectionThreadStack();
	
	/**
	 * Redeclared so the text report is exposed as part of this contract; the implementation builds
	 * it from every other method here, stack reports included.
	 */
	@Override
	String toString();

	
}
