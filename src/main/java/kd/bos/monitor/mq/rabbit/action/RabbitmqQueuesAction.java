/*
 * Identifies the queues request and reads its paging, search and sort parameters from the map it
 * was built with, using a default when a key is absent. Equality and hash use only the fixed
 * action name.
 */
package kd.bos.monitor.mq.rabbit.action;

import java.util.Map;

import kd.bos.monitor.mq.rabbit.RabbitmqAction;

public class RabbitmqQueuesAction implements RabbitmqAction {
	/**
	 * Null after the no-argument constructor, so every getter here needs an instance built from a
	 * parameter map.
	 */
	private Map<String,String> params = null;
	@Override
	public String action() {
		return "queues";
	}
	public RabbitmqQueuesAction(){
		
	}
	public RabbitmqQueuesAction(Map<String,String> params){
		this.params = params;
	}
	
	/**
	 * queue所在的vhost
	 */
	public String getVhost(){
		return params.get("vhost");
	}
	/**
	 * 分页页码，默认为1
	 */
	public String getPage(){
		// Values stay strings: a map holding only page_size=20 gives page "1" and page size "20",
		// and a present but empty value is returned as it is.
		return params.get("page") != null ? params.get("page") : "1";
	}
	
	/**
	 * 每页数量，默认为100
	 */
	public String getPageSize(){
		return params.get("page_size") != null ? params.get("page_size")  : "100";
	}
	 
	/**
	 * 按queue的名字搜索，默认为空
	 */
	public String getName(){
		return params.get("name") != null ? params.get("name") : "";
	}
	/**
	 * 排序列，默认为空
	 */
	public String getSort(){
		return params.get("sort") != null ? params.get("sort") : "";
	}
	
	/**
	 * 排序方向，默认为空
	 */
	public String getAsc(){
		return params.get("asc") != null ? params.get("asc") : "";
	}
	public boolean equals(Object action) {
		return action().equals(((RabbitmqQueuesAction) action).action());
	}
	public int hashCode() {
		return action().hashCode();
	}
}
