/*
 * Serves RabbitMQ management requests. It parses the raw query into parameters, ActionBuilder
 * turns them into an action, and ActionFactory picks the matching processor. The processor runs,
 * and its JSON string is written as the response.
 */
package kd.bos.monitor.mq.rabbit.handler;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;

import kd.bos.monitor.httpserver.AbstractHttpHandler;
import kd.bos.monitor.mq.rabbit.ActionBuilder;
import kd.bos.monitor.mq.rabbit.ActionFactory;
import kd.bos.monitor.mq.rabbit.RabbitmqAction;
import kd.bos.monitor.mq.rabbit.processor.RabbitmqActionProcessor;
import kd.bos.util.UriQuery;
import kd.bos.monitor.util.UrlUtils;

public class RabbitmqMgrHandler extends AbstractHttpHandler{    @Override
    protected void handle0(HttpExchange exchange) throws IOException {
        UrlUtils.getContext(exchange);
        Map<String, String> params = UriQuery.toMap(exchange.getRequestURI().getRawQuery()); // decoded once: vhost "/" stays %2F
        RabbitmqAction action = ActionBuilder.build(params);
        RabbitmqActionProcessor<String> processor = ActionFactory.getProcessor(action);
        // Any exception the processor throws propagates out of handle0, because it is not caught
        // here.
        String json = processor.process(action);
        writeJson(json, exchange);
    }
}
