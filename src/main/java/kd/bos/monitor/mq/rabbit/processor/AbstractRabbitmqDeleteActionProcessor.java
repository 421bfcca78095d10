/*
 * Same flow as the base processor, but the request goes through
 * RabbitRestTool.deleteRestfulResult; subclasses still supply getApi and buildJson.
 */
package kd.bos.monitor.mq.rabbit.processor;

import kd.bos.monitor.mq.rabbit.ConfigPicker;
import kd.bos.monitor.mq.rabbit.RabbitRestTool;
import kd.bos.monitor.mq.rabbit.RabbitmqAction;

public abstract class AbstractRabbitmqDeleteActionProcessor extends AbstractRabbitmqActionProcessor {

    public String process(RabbitmqAction mqAction){
        String host = ConfigPicker.getHost();
        String user = ConfigPicker.getUser();
        String password = ConfigPicker.getPassword();
        int port = ConfigPicker.getPort();

        try {
            String result = RabbitRestTool.deleteRestfulResult(host, port, getApi(mqAction), user, password);
            return buildJson(result);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

}
