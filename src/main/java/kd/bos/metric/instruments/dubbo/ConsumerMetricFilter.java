/*
 * Dubbo consumer-side filter that times each outgoing call both overall and per interface-method
 * key, counts calls in flight, and marks error meters when the call throws. invoke resolves the
 * key, increments the active counter, starts two timer contexts and delegates to the next invoker.
 * Its finally block stops both contexts and decrements the counter, so every started measure is
 * closed whether the call returns or throws. Metric names use a prefix that a system property can
 * override; the constructor reads it before registering any metric.
 */
package kd.bos.metric.instruments.dubbo;

import com.alibaba.dubbo.common.extension.Activate;
import com.alibaba.dubbo.rpc.Filter;
import com.alibaba.dubbo.rpc.Invocation;
import com.alibaba.dubbo.rpc.Invoker;
import com.alibaba.dubbo.rpc.Result;
import com.alibaba.dubbo.rpc.RpcException;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.metric.Counter;
import kd.bos.metric.Meter;
import kd.bos.metric.MetricSystem;
import kd.bos.metric.Timer;

/*
 * request timer for each service and the whole
 * send call error count counter for each service and the whole
 * send call timeout count counter for the whole
 * send active request counter for the whole
 */

@Activate(group = "consumer", before = "traceConsumer")
public class ConsumerMetricFilter implements Filter {

	public static final String THREAD_SERVICE_KEY = "metric.service";
	
	private final String config_prefix_key = "metric.dubbo.prefix";

	private String prefix = "kd.metrics.dubbo.";

	private Timer requestTimer;
	
	private Meter errorsMeter;
	
	private Meter timeoutMeter;
	
	private Counter activeRequests;
	
	/**
	 * Per-service caches keyed by "interface.method"; entries are added on first use and never
	 * removed.
	 */
	private ConcurrentHashMap<String, Timer> requestTimerByService = new ConcurrentHashMap<>();
	private ConcurrentHashMap<String, Meter> errorsMeterByService = new ConcurrentHashMap<>();
	
	public ConsumerMetricFilter(){
		prefix = System.getProperty(config_prefix_key, prefix);
		requestTimer = MetricSystem.timer(name("consumer.requestTimer"));
		errorsMeter = MetricSystem.meter(name("consumer.errors"));
		timeoutMeter = MetricSystem.meter(name("consumer.timeouts"));
		activeRequests = MetricSystem.counter(name("consumer.activeRequests"));
	}
	
	private String name(String suffix){
		return prefix + suffix;
	}
	
	/**
	 * Lazily creates and caches the timer for a key. With prefix "kd.metrics.dubbo." and key
	 * "com.x.Foo.bar" the name is "kd.metrics.dubbo.consumer.requestTimer.com.x.Foo.bar".
	 * putIfAbsent keeps whichever mapping is stored first.
	 */
	private Timer getRequestTimerByService(String serviceName){
		Timer timer = requestTimerByService.get(serviceName);
		if (timer != null){
			return timer;
		}
		timer = MetricSystem.timer(name("consumer.requestTimer." + serviceName));
		requestTimerByService.putIfAbsent(serviceName, timer);
		return timer;
	}
	
	private Meter getErrorsMeterByService(String serviceName){
		Meter meter = errorsMeterByService.get(serviceName);
		if (meter != null){
			return meter;
		}
		meter = MetricSystem.meter(name("consumer.errors." + serviceName));
		errorsMeterByService.putIfAbsent(serviceName, meter);
		return meter;
	}
	
	@Override
	public Result invoke(Invoker<?> invoker, Invocation invocation) throws RpcException {
		String service = getServiceName(invoker, invocation);
		activeRequests.inc();
		Timer.Context context = requestTimer.time();
		Timer.Context contextByService = getRequestTimerByService(service).time();
		try {
			return invoker.invoke(invocation);
		} catch (Exception e) {
			errorsMeter.mark();
			getErrorsMeterByService(service).mark();
			// Network failures also mark the timeout meter, so consumer.timeouts counts both
			// timeout and network RpcExceptions. Any other exception is wrapped, so callers only
			// ever see RpcException.
			if (e instanceof RpcException){
				if (((RpcException) e).isTimeout()) {
					timeoutMeter.mark();
				}else if (((RpcException) e).isNetwork()){
					timeoutMeter.mark();
				}
				throw (RpcException) e;
			}
			throw new RpcException(e);
		} finally {
			context.stop();
			contextByService.stop();
			activeRequests.dec();
		}
	}
	
	private String getServiceName(final Invoker<?> invoker, final Invocation invocation)
	{
		String type = invoker.getUrl().getParameter("interface");
		String method = invocation.getMethodName();
		// If the URL has no interface parameter, string concatenation yields a key starting with
		// "null.".
		return type+"."+method;
	}

}
