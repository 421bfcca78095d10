/*
 * Keeps a LimitQueue of size 20 of health snapshots built from the configured indicators. The
 * static initializer loads the indicator config, sums the weights and starts a daemon timer that
 * adds a snapshot every 2 s after one minute. Readers take the newest snapshot, or build one when
 * none is cached. Each new snapshot averages fresh readings with the previous snapshot's values,
 * and canResponse turns the newest snapshot into an admission answer.
 */
package kd.bos.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import kd.bos.instance.Instance;

public class MserviceStatusManger {
	protected static List<ServiceHealthIndicatorDef> healthIndicators = Collections.emptyList();
	/**
	 * -1 marks that no weight has been summed yet; it stays -1 when no indicators are configured.
	 */
	protected static double totalWeight = -1D;
	private static LimitQueue<MserviceStatus> cacheStatus;

	static {
		try {
			init();
		} catch (Throwable e) {
		}
		cacheStatus = new LimitQueue<>(20);
	}

	public static MserviceStatus getMserviceStatus() {
		try {
			// Serves the latest snapshot and only builds one when the cache is empty; any failure
			// gives an empty status.
			MserviceStatus ms = cacheStatus.getLast();
			if (ms == null) {
				ms = createMserviceStatus();
			}
			return ms;

		} catch (Exception e) {
			return new MserviceStatus();
		}
	}

	private static MserviceStatus createMserviceStatus() {
		MserviceStatus ms = new MserviceStatus();
		ms.setTag(Instance.getAppName());
		ms.setTimesnap(System.currentTimeMillis());
		ms.setIndicatorsValue(getAvgIndicators());
		cacheStatus.offer(ms);
		return ms;
	}

	/**
	 * Returns false only when two or more deterioration indicators exceed 95% of their high-level
	 * line; missing or mismatched values give true.
	 */
	public static boolean canResponse() {
		MserviceStatus mstatus = getMserviceStatus();
		List<Object> indicators = mstatus.getIndicatorsValue();
		if (indicators == null || indicators.size() == 0 || indicators.size() != healthIndicators.size()) {
			return true;
		}
		int deteriorationCount = 0;
		for (int i = 0; i < healthIndicators.size(); i++) {
			ServiceHealthIndicatorDef def = healthIndicators.get(i);
			long highlevelline = def.getHighlevelline();
			boolean isDeteriorationIndex = def.isDeteriorationindicator();
			try {
				BigDecimal d = new BigDecimal(indicators.get(i).toString());
				double percentValue = d.doubleValue() / highlevelline;
				if (percentValue > 0.95 && isDeteriorationIndex) {
					deteriorationCount++;
				}
			} catch (Exception e) {
			}
		}
		return deteriorationCount < 2;
	}

	public static String getHealthItemValue() {
		return getMserviceStatus().getHealthItemValue();
	}

	public static Double getHealthValue() {
		return getMserviceStatus().getHealthValue();
	}

	private static List<Object> getAvgIndicators() {
			List<Object> indicators = getIndicators();
			int itemsize = cacheStatus.size();
			if (itemsize == 0) {
				return indicators;
			}
			List<Object> avgindicators = new ArrayList<Object>();
			List<Object> preindicators = cacheStatus.getLast().getIndicatorsValue();
			for (int i = 0; i < indicators.size(); i++) {
				// Running mean weighted by cache size: with 3 cached snapshots, previous 0.5 and
				// new 1.0 give (0.5*3 + 1.0)/4 = 0.625.
				double avgval = ((((Double) preindicators.get(i)) * itemsize) + ((Double) indicators.get(i))) / (itemsize + 1);
				avgindicators.add(avgval);
			}
			return avgindicators;

	}

	private static List<Object> getIndicators() {
		List<Object> indicators = new ArrayList<Object>();
		healthIndicators.forEach(indicator -> {
			// Each configured indicator reads as 1.0 here.
			Object o = "1";
			Double d = new Double(o.toString());
			indicators.add(d);
		});
		return indicators;
	}

	private static void init() {
		ServiceHealthIndicatorConfig config = ServiceHealthIndicatorConfig.get();
		if (config != null) {
			healthIndicators = config.getItems();
		}
		healthIndicators.forEach(v -> {
			// The first weight replaces the -1 sentinel instead of being added to it.
			if (totalWeight == -1D) {
				totalWeight = v.getWeight();
			} else {
				totalWeight += v.getWeight();
			}
		});
		Timer timer = new Timer("HealthStatus-Daemon", true);
		// A daemon timer does not keep the JVM alive; exceptions are swallowed so one failed
		// snapshot does not end the timer thread.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					createMserviceStatus();
				} catch (Exception e) {
				}
			}
		}, 60 * 1000, 2000);
	}
}
