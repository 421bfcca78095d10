/*
 * Maps each monitor HTTP path under /monitor/service to its handler: stop, pause, resume, active
 * count, status, paused query, and two health checks. Each call to register builds new handler
 * instances.
 */
package kd.bos.ha.http.service;

import kd.bos.ha.http.service.healthcheck.HealthCheckHandler;
import kd.bos.ha.http.service.healthcheck.HealthCheckK8SHandler;
import kd.bos.monitor.httpserver.MonitorInstaller;

public class HAHttpRegisty {

	public static void register() {
		MonitorInstaller.registyHandler("/monitor/service/stopservice", new StopServiceHandler());
		// Resume and pause share PauseServiceHandler, and the constructor flag chooses the action
		// (false resumes, true pauses).
		MonitorInstaller.registyHandler("/monitor/service/resumeservice", new PauseServiceHandler(false));
		MonitorInstaller.registyHandler("/monitor/service/pauseservice", new PauseServiceHandler(true));
		MonitorInstaller.registyHandler("/monitor/service/serviceactivecount", new ServiceActiveCountHandler());
		MonitorInstaller.registyHandler("/monitor/service/servicestatus", new ServiceStatusHandler());
		MonitorInstaller.registyHandler("/monitor/service/serviceispaused", new ServiceIsPausedHandler());

		MonitorInstaller.registyHandler("/monitor/service/healthcheck", new HealthCheckHandler());
		MonitorInstaller.registyHandler("/monitor/service/healthcheckk8s", new HealthCheckK8SHandler());

	}

}
