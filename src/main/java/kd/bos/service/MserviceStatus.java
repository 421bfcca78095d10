/*
 * Holds one health snapshot for a service instance: a tag, a timestamp, indicator values and
 * request ids. Indicator values are matched by position to MserviceStatusManger.healthIndicators.
 * Each value is scored against its definition's weight and high-level line, either as one weighted
 * number or as per-item JSON text.
 */
package kd.bos.service;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.util.JSONUtils;

public class MserviceStatus implements Serializable {
	private static final long serialVersionUID = 8270913564684050004L;
	private String tag;
	private long timesnap;
	private List<Object> indicatorsValue;
	private String[] processingRequestIds;

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public long getTimesnap() {
		return timesnap;
	}

	public void setTimesnap(long timesnap) {
		this.timesnap = timesnap;
	}

	public List<Object> getIndicatorsValue() {
		return indicatorsValue;
	}

	protected void setIndicatorsValue(List<Object> values) {
		this.indicatorsValue = values;
	}


	public double getHealthValue() {
		// Returns -1 when values are missing or don't pair one-to-one with the configured
		// indicators; a value that fails to parse is skipped and adds nothing.
		if (indicatorsValue == null || indicatorsValue.size() == 0 || indicatorsValue.size() != MserviceStatusManger.healthIndicators.size()) {
			return -1;
		}
		double health = 0D;
		for (int i = 0; i < MserviceStatusManger.healthIndicators.size(); i++) {
			ServiceHealthIndicatorDef def = MserviceStatusManger.healthIndicators.get(i);
			// Each indicator's share of 100 by weight: weights 3 and 1 give 75 and 25; a ratio of
			// 0.9, being over 0.85, counts as 9, so that indicator adds 75*9 = 675.
			double weight = 100 * def.getWeight() / MserviceStatusManger.totalWeight;
			long highlevelline = def.getHighlevelline();
			try {
				BigDecimal d = new BigDecimal(indicatorsValue.get(i).toString());

				double percentValue = d.doubleValue() / highlevelline;
				// 超过not-highlevel-start则权重按10倍计算。
				if (percentValue > 0.85) {
					percentValue = percentValue * 10;
				}
				health += weight * percentValue;
			} catch (Exception e) {
			}
		}
		return health;
	}

	protected String getHealthItemValue() {
		if (indicatorsValue == null || indicatorsValue.size() == 0 || indicatorsValue.size() != MserviceStatusManger.healthIndicators.size()) {
			return "not init";
		}
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < MserviceStatusManger.healthIndicators.size(); i++) {
			ServiceHealthIndicatorDef def = MserviceStatusManger.healthIndicators.get(i);
			String itemV = indicatorsValue.get(i).toString();
			long highlevel = def.getHighlevelline();
			double itemUsed = 100 * (new BigDecimal(itemV).doubleValue()) / highlevel;
			// Key is objectName#attributeName#path, with an empty path when it is null; value is
			// raw:highlevel:percent%, e.g. 80 against 100 gives 80:100:80.0%.
			m.put(def.getObjectName() + "#" + def.getAttributeName() + "#" + (def.getPath() == null ? "" : def.getPath()),
					itemV + ":" + highlevel + ":" + String.valueOf(itemUsed) + "%");
		}
		// If JSON conversion throws, the map is rendered as comma-separated key : value pairs
		// instead.
		try {
			return JSONUtils.toString(m);
		} catch (IOException e) {
			StringBuffer sb = new StringBuffer();
			m.forEach((k, v) -> {
				sb.append(k).append(" : ").append(v).append(", ");
			});
			return sb.toString();
		}
	}

	public String[] getProcessingRequestIds() {
		return processingRequestIds;
	}

	public void setProcessingRequestIds(String[] processingRequestIds) {
		this.processingRequestIds = processingRequestIds;
	}
}
