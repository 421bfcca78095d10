package kd.bos.ha.http.service.healthcheck;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

import kd.bos.monitor.httpserver.AbstractHttpHandler;

/**
 * Shows the node's health: whether it can respond, its health value and the value of each item.
 */
public class HealthCheckHandler extends AbstractHttpHandler {

	@Override
	protected void handle0(HttpExchange exchange) throws IOException {
		StringBuilder sb = new StringBuilder();
		sb.append("canResponse:").append(HealthCheckUtils.canResponse()).append("<br/>");
		sb.append("healthValue:").append(HealthCheckUtils.getHealthValue()).append("<br/>");
		sb.append("healthItemValue:").append(HealthCheckUtils.getHealthItemValue());
		writeHtml(sb.toString(), exchange);
	}
}
