/*
 * Identifies the allqueues request and carries its query parameters. Equality and hash depend only
 * on the fixed action name, so any two instances are equal map keys.
 */
package kd.bos.monitor.mq.rabbit.action;

import java.util.Map;

import kd.bos.monitor.mq.rabbit.RabbitmqAction;

public class RabbitmqAllQueuesAction implements RabbitmqAction {
	/**
	 * Null after the no-argument constructor, so getVhost needs an instance built from a parameter
	 * map.
	 */
	private Map<String,String> params = null;
	@Override
	public String action() {
		return "allqueues";
	}
	public RabbitmqAllQueuesAction(){
		
	}
	public RabbitmqAllQueuesAction(Map<String,String> params){
		this.params = params;
	}
	public String getVhost(){
		return params.get("vhost");
	}
	public boolean equals(Object action) {
		return action().equals(((RabbitmqAllQueuesAction) action).action());
	}
	public int hashCode() {
		return action().hashCode();
	}
}
