/*
 * Lifecycle service that starts Dubbo: it opens ServiceLookup's Dubbo start phase, runs
 * DubboBeanManager.start, installs the Dubbo lookup and register implementations, then closes both
 * starting phases. Any Throwable is logged and the JVM exits with -1.
 */
package kd.bos.dubbo;

import kd.bos.framework.lifecycle.Service;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.lookup.ServiceLookup;
import kd.bos.service.register.ServiceRegister;

public class DubboService implements Service {

	private static Log log = LogFactory.getLog(DubboService.class);
	private boolean isStarted;

	@Override
	public String getName() {
		return "Dubbo";
	}

	@Override
	public boolean isStarted() {
		return isStarted;
	}

	@Override
	public void start() {
		long start = System.currentTimeMillis();
		try {
			// The same timestamp goes to both ServiceLookup and DubboBeanManager.
			ServiceLookup.beginStartDubbo(start);
			DubboBeanManager.start(start);
			ServiceLookup.setImpl(new DubboServiceLookup());
			ServiceRegister.setImpl(new DubboServiceRegister());
			DubboBeanManager.endStart();
			ServiceLookup.endStartDubbo();
		} catch (Throwable e) {
			log.error("Dubbo service start exception, will shutdown now.", e);
			e.printStackTrace();
			System.exit(-1);
		} finally {
			isStarted = true;
			long end = System.currentTimeMillis();
			log.info("DubboService started, cost:" + (end - start) + "ms.");
		}
	}

	@Override
	public void stop() {
	}
}
