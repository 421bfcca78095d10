/*
 * Dubbo provider-side filter that throttles incoming calls with a Guava RateLimiter, then times
 * each call overall and per interface-method key, tracks calls in flight and marks error meters on
 * failure. The limit comes from the provider.throughout.limit system property, 1000 permits per
 * second by default. The constructor reads it and registers with ConfigurationUpdateObserver so
 * that updateSystemProperty can re-read it later. Metric names use an overridable prefix, as on
 * the consumer side.
 */
package kd.bos.metric.instruments.dubbo;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;
import com.google.common.util.concurrent.RateLimiter;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.metric.Counter;
import kd.bos.metric.Meter;
import kd.bos.metric.MetricSystem;
import kd.bos.metric.Timer;
import kd.bos.util.ConfigurationUpdateObserver;

/*
 * request timer for each service and the whole
 * send call error count counter for each service and the whole
 * send active request counter for the whole
 */

@Activate(group = "provider", order=-6000)
public class ProviderMetricFilter implements Filter {
	
	/**
	 * Kept as a string so it can serve directly as the System.getProperty fallback before parsing.
	 */
	private static final String PROVIDER_THROUGHT_LIMIT = "1000";

	private final String config_prefix_key = "metric.dubbo.prefix";

	private String prefix = "kd.metrics.dubbo.";

	private Timer requestTimer;
	
	private Meter errorsMeter;
	
	private Counter activeRequests;
	
	private RateLimiter rateLimiter;

	private ConcurrentHashMap<String, Timer> requestTimerByService = new ConcurrentHashMap<>();
	private ConcurrentHashMap<String, Meter> errorsMeterByService = new ConcurrentHashMap<>();
	
	public ProviderMetricFilter(){
		prefix = System.getProperty(config_prefix_key, prefix);
		requestTimer = MetricSystem.timer(name("provider.requestTimer"));
		errorsMeter = MetricSystem.meter(name("provider.errors"));
		activeRequests = MetricSystem.counter(name("provider.activeRequests"));
		ConfigurationUpdateObserver.registerInterest("provider.throughout.limit", this);
		// A non-numeric value makes parseInt throw and construction fail, and RateLimiter.create
		// rejects a rate of zero or below.
		int limit  = Integer.parseInt(System.getProperty("provider.throughout.limit" ,PROVIDER_THROUGHT_LIMIT) );
		rateLimiter = RateLimiter.create(limit);
	}
	
	/**
	 * Only the throughput key is acted on. parseInt runs before setRate, so a bad value throws and
	 * the old rate stays. setRate changes the existing limiter in place.
	 */
	public void updateSystemProperty(String key){
		if ("provider.throughout.limit".equals(key)){
			int limit  = Integer.parseInt(System.getProperty("provider.throughout.limit" ,PROVIDER_THROUGHT_LIMIT) );
			rateLimiter.setRate(limit);
		}
	}
	
	
	private Timer getRequestTimerByService(String serviceName){
		Timer timer = requestTimerByService.get(serviceName);
		if (timer != null){
			return timer;
		}
		timer = MetricSystem.timer(name("provider.requestTimer." + serviceName));
		requestTimerByService.putIfAbsent(serviceName, timer);
		return timer;
	}
	
	private Meter getErrorsMeterByService(String serviceName){
		Meter meter = errorsMeterByService.get(serviceName);
		if (meter != null){
			return meter;
		}
		meter = MetricSystem.meter(name("provider.errors." + serviceName));
		errorsMeterByService.putIfAbsent(serviceName, meter);
		return meter;
	}
	
	private String name(String suffix){
		return prefix + suffix;
	}
	
	@Override
	public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
		String service = getServiceName(invoker, invocation);
		// acquire blocks until a permit is free; at 1000 per second calls are spaced about 1 ms
		// apart. It runs before inc and before the timers start, so time spent waiting is neither
		// counted as active nor timed.
		rateLimiter.acquire();
		activeRequests.inc();
		Timer.Context context = requestTimer.time();
		Timer.Context contextByService = getRequestTimerByService(service).time();
		try {
			return invoker.invoke(invocation);
		} catch (Exception e) {
			
			errorsMeter.mark();
			getErrorsMeterByService(service).mark();
			// Unlike the consumer side, runtime exceptions are rethrown unchanged; only checked
			// exceptions are wrapped in RpcException.
			if (e instanceof RpcException){
				throw (RpcException) e;
			}else if (e instanceof RuntimeException){
				throw (RuntimeException) e;
			}
			throw new RpcException(e);
		} finally {
			context.stop();
			contextByService.stop();
			activeRequests.dec();
		}
	}
	
	private String getServiceName(final Invoker<?> invoker, final Invocation inv)
	{
		String type = invoker.getUrl().getParameter("interface");
		String method = inv.getMethodName();
		return type+"."+method;
	}

}
