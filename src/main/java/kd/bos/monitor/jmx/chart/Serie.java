/*
 * One chart series: an optional label and the Jmx source it plots, serialized through JSONUtils
 * when embedded in json-simple output.
 */
package kd.bos.monitor.jmx.chart;

import java.io.IOException;

import kd.bos.util.JSONUtils;

import org.json.simple.JSONAware;

public class Serie implements JSONAware{

	private String label;
	private Jmx mbean;
	public Serie(){

	}
	/**
	 * Leaves label null, as in the single unlabeled CPU series.
	 */
	public Serie(Jmx mbean){
		this.mbean = mbean;
	}
	public Serie(String label, Jmx mbean){
		this.label = label;
		this.mbean = mbean;
	}
	public String getLabel() {
		return label;
	}
	public Jmx getMbean() {
		return mbean;
	}
	public String toJSONString() {
		try {
			return JSONUtils.toString(this);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

}
