package kd.bos.monitor.httpserver;

import com.sun.net.httpserver.HttpHandler;

public interface HandlerProvider {

	HttpHandler get();
}
