/*
 * Identifies the queueDetail request and reads its vhost and queue parameters from the map it was
 * built with. Equality and hash use only the fixed action name, so it works as a lookup key
 * whatever its parameters.
 */
package kd.bos.monitor.mq.rabbit.action;

import java.util.Map;

import kd.bos.monitor.mq.rabbit.RabbitmqAction;

public class RabbitmqQueueDetailAction implements RabbitmqAction {
	/**
	 * Null after the no-argument constructor, which ActionFactory uses for registration, so the
	 * getters need the map form.
	 */
	private Map<String,String> params = null;
	@Override
	public String action() {
		return "queueDetail";
	}
	public RabbitmqQueueDetailAction(){
		
	}
	public RabbitmqQueueDetailAction(Map<String,String> params){
		this.params = params;
	}
	
	public String getVhost(){
		return params.get("vhost");
	}
	
	public String getQueueName(){
		return params.get("queue");
	}
	public boolean equals(Object action) {
		return action().equals(((RabbitmqQueueDetailAction) action).action());
	}
	public int hashCode() {
		return action().hashCode();
	}
}
