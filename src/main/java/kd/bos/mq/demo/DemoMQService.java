/*
 * Sample lifecycle service whose start only sets the started flag; sendMqMsg publishes two test
 * messages to demo_queue in the demo region and then closes the publisher.
 */
package kd.bos.mq.demo;

import kd.bos.framework.lifecycle.Service;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;

public class DemoMQService implements Service{

    boolean started ;

    public String getName() {
        return "DemoMQService";
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        started = true;
    }

    public void sendMqMsg() {
        //构建单纯消息发布器
        MessagePublisher pub = MQFactory.get().createSimplePublisher("demo", "demo_queue");
        String ack = "helloack";
        String deny = "dennnnny";
        try {
            // Two passes, 300 ms apart: i=0 publishes "helloack0" and i=1 publishes "dennnnny1",
            // each with "basedata" as the first argument.
            for (int i = 0; i < 2; i++) {
                if (i % 2 == 0) {
                    pub.publishInDbTranscation("basedata", ack + i);
                } else {
                    pub.publishInDbTranscation("basedata", deny + i);
                }
                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        } finally {
            // Closing in finally releases the publisher even when a publish throws.
            pub.close();
        }
    }

    public void stop() {

    }
}
