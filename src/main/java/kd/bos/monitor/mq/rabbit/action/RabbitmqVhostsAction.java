/*
 * Identifies the vhosts request, which needs no parameters: the map constructor discards its
 * argument, and equality and hash come only from the fixed action name, so all instances are
 * interchangeable keys.
 */
package kd.bos.monitor.mq.rabbit.action;

import java.util.Map;

import kd.bos.monitor.mq.rabbit.RabbitmqAction;

public class RabbitmqVhostsAction implements RabbitmqAction {
	@Override
	public String action() {
		return "vhosts";
	}
	public RabbitmqVhostsAction(){
		
	}
	public RabbitmqVhostsAction(Map<String,String> params){
		
	}
	public boolean equals(Object action) {
		return action().equals(((RabbitmqVhostsAction) action).action());
	}
	public int hashCode() {
		return action().hashCode();
	}
}
