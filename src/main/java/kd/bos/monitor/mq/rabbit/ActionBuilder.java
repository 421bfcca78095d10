/*
 * Turns request parameters into a RabbitmqAction by trying each known action class in turn against
 * the "action" value. Each candidate is first built with its no-argument constructor only to read
 * its name. The first match is then built again through its Map constructor, so the returned
 * action carries the parameters.
 */
package kd.bos.monitor.mq.rabbit;

import java.util.Map;

import kd.bos.monitor.mq.rabbit.action.RabbitmqAllQueuesAction;
import kd.bos.monitor.mq.rabbit.action.RabbitmqNodesAction;
import kd.bos.monitor.mq.rabbit.action.RabbitmqQueueDetailAction;
import kd.bos.monitor.mq.rabbit.action.RabbitmqQueuePurgeAction;
import kd.bos.monitor.mq.rabbit.action.RabbitmqQueuesAction;
import kd.bos.monitor.mq.rabbit.action.RabbitmqVhostsAction;

/**
 * Builds the action named by the request's "action" parameter, carrying the request parameters.
 */
public class ActionBuilder {

	/**
	 * If two classes report the same name, the one earlier in this array wins.
	 */
	private static final Class<?>[] actionClasses = { RabbitmqNodesAction.class, RabbitmqQueueDetailAction.class,
			RabbitmqQueuesAction.class, RabbitmqVhostsAction.class, RabbitmqQueuePurgeAction.class,
			RabbitmqAllQueuesAction.class };

	public static RabbitmqAction build(Map<String, String> params) {
		String name = params.get("action");
		for (Class<?> cls : actionClasses) {
			try {
				RabbitmqAction action = (RabbitmqAction) cls.newInstance();
				if (action.action().equals(name)) {
					return (RabbitmqAction) cls.getConstructor(Map.class).newInstance(params);
				}
			} catch (ReflectiveOperationException e) {
				// Any reflective failure, such as a class without a public no-argument or Map
				// constructor, is rethrown unchecked and ends the search.
				throw new RuntimeException(e);
			}
		}
		// Reached when name is null or matches no class, because equals with a null argument
		// returns false.
		throw new IllegalArgumentException("unknown rabbitmq action: " + name);
	}
}
