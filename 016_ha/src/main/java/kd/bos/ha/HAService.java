package kd.bos.ha;

import java.io.StringReader;
import java.util.Properties;

import kd.bos.framework.lifecycle.Service;
import kd.bos.ha.http.service.HAHttpRegisty;
import kd.bos.ha.watch.server.WatchServer;
import kd.bos.ha.watch.util.CommonUtil;

public class HAService implements Service {
	private static final String ConfigKey_Monitor = "ha.watch.monitor";
	private volatile boolean isStarted = false;

	public String getName() {
		return "HAService";
	}

	public boolean isStarted() {
		return this.isStarted;
	}

	public void start() {
		if (this.isStarted) {
			return;
		}
		HAHttpRegisty.register();
		if (this.getWatchEnabled()) {
			WatchServer.getInstance().start();
			this.isStarted = true;
			CommonUtil.DebugLog("HaWatchService Start");
		}
	}

	public void stop() {
		if (!this.isStarted) {
			return;
		}
		if (this.getWatchEnabled()) {
			WatchServer.getInstance().stop();
			this.isStarted = false;
			CommonUtil.DebugLog("HaWatchService Stop");
		}
	}

	private boolean getWatchEnabled() {
		final String config = System.getProperty("ha.watch.monitor");
		try {
			if (config == null) {
				return false;
			}
			final Properties props = new Properties();
			props.load(new StringReader(config));
			final boolean retval = Boolean.parseBoolean(props.getProperty("enable", "false"));
			return retval;
		} catch (Exception ex) {
			CommonUtil.DebugLog("ha.watch.monitor configure error:" + ex.getMessage());
			return false;
		}
	}
}
