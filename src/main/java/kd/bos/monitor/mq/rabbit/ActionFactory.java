/*
 * Maps each RabbitMQ action object to the processor that serves it, built once when the class
 * loads. init creates every listed processor, reads the Action annotation on its class,
 * instantiates the action class the annotation names and stores the pair. Lookups rely on the
 * action classes comparing and hashing by their action() string, so an action built from request
 * parameters finds the processor registered under a parameterless instance.
 */
package kd.bos.monitor.mq.rabbit;

import java.util.HashMap;

import kd.bos.monitor.mq.rabbit.processor.RabbitmqActionProcessor;
import kd.bos.monitor.mq.rabbit.processor.RabbitmqAllQueuesActionProcessor;
import kd.bos.monitor.mq.rabbit.processor.RabbitmqNodesActionProcessor;
import kd.bos.monitor.mq.rabbit.processor.RabbitmqQueueDetailActionProcessor;
import kd.bos.monitor.mq.rabbit.processor.RabbitmqQueuePurgeActionProcessor;
import kd.bos.monitor.mq.rabbit.processor.RabbitmqQueuesActionProcessor;
import kd.bos.monitor.mq.rabbit.processor.RabbitmqVhostsActionProcessor;

public class ActionFactory {

    /**
     * Filled only during class initialization and then read by getProcessor.
     */
    private static HashMap<RabbitmqAction, RabbitmqActionProcessor> actions = new HashMap<>();

    static {
        init();
    }

    /**
     * Returns null for an action that no registered processor declares.
     */
    public static RabbitmqActionProcessor getProcessor(RabbitmqAction action) {
        return actions.get(action);
    }

    private static void init(){
        Class<?>[] clss = {
            RabbitmqNodesActionProcessor.class,
            RabbitmqQueueDetailActionProcessor.class,
            RabbitmqQueuesActionProcessor.class,
            RabbitmqVhostsActionProcessor.class,
            RabbitmqQueuePurgeActionProcessor.class,
            RabbitmqAllQueuesActionProcessor.class
        };

        try {
            for(Class<?> cls : clss) {
                // newInstance needs an accessible no-argument constructor on each processor class
                // and on each action class.
                RabbitmqActionProcessor processor =  (RabbitmqActionProcessor) cls.newInstance();

                Action annotation = processor.getClass().getAnnotation(Action.class);
                Class actioncls = annotation.value();

                RabbitmqAction rabbitAction = (RabbitmqAction)actioncls.newInstance();
                actions.put(rabbitAction, processor);
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
