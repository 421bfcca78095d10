/*
 * Identifies the purge request and carries the vhost and queue it acts on, taken from the map it
 * was built with. Equality and hash use only the fixed action name.
 */
package kd.bos.monitor.mq.rabbit.action;

import java.util.Map;

import kd.bos.monitor.mq.rabbit.RabbitmqAction;

public class RabbitmqQueuePurgeAction implements RabbitmqAction {
	/**
	 * Null after the no-argument constructor, so getVhost and getQueueName need an instance built
	 * from a parameter map.
	 */
	private Map<String,String> params = null;
	@Override
	public String action() {
		return "purge";
	}
	public RabbitmqQueuePurgeAction(){
		
	}
	public RabbitmqQueuePurgeAction(Map<String,String> params){
		this.params = params;
	}
	
	public String getVhost(){
		return params.get("vhost");
	}
	
	public String getQueueName(){
		return params.get("queue");
	}
	public boolean equals(Object action) {
		return action().equals(((RabbitmqQueuePurgeAction) action).action());
	}
	public int hashCode() {
		return action().hashCode();
	}
}
