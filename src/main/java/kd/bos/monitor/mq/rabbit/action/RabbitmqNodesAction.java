/*
 * Identifies the nodes request, which takes no parameters: the map constructor ignores its
 * argument, and equality and hash come only from the fixed action name.
 */
package kd.bos.monitor.mq.rabbit.action;

import java.util.Map;

import kd.bos.monitor.mq.rabbit.RabbitmqAction;

public class RabbitmqNodesAction implements RabbitmqAction {
	@Override
	public String action() {
		return "nodes";
	}
	public RabbitmqNodesAction(){
		
	}
	public RabbitmqNodesAction(Map param){
		
	}
	public boolean equals(Object action) {
		return action().equals(((RabbitmqNodesAction) action).action());
	}
	public int hashCode() {
		return action().hashCode();
	}
}
