package kd.bos.monitor.trace;

import java.io.IOException;

import kd.bos.monitor.util.HttpClients;

/**
 * Reads a Zipkin API url (monitor.zipkin.url + api path) as text.
 */
public class TraceSourcePicker {

	public static String get(String url) throws IOException {
		return HttpClients.get(url, null, 5000, 30000);
	}
}
