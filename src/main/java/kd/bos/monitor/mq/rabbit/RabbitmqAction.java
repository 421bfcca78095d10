/*
 * An action is identified only by the name that action() returns, which ActionBuilder compares
 * with the request.
 */
package kd.bos.monitor.mq.rabbit;

public interface RabbitmqAction {

	String action();
}
