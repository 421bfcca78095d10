/*
 * Carries out one RabbitmqAction and returns a result of the type the implementor chooses.
 */
package kd.bos.monitor.mq.rabbit.processor;

import kd.bos.monitor.mq.rabbit.RabbitmqAction;

public interface RabbitmqActionProcessor<T> {

	T process(RabbitmqAction action);
}
