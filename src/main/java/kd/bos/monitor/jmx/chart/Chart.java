/*
 * Describes one monitoring chart: a title, an array of Serie entries, an optional chart type, a
 * y-axis formatter name and a legend flag. It implements json-simple's JSONAware, so it serializes
 * itself when it is nested in other JSON output.
 */
package kd.bos.monitor.jmx.chart;

import java.io.IOException;

import kd.bos.util.JSONUtils;

import org.json.simple.JSONAware;

public class Chart implements JSONAware {

    public static final String PERCENT = "percent";
    public static final String MKB1024 = "mkb1024";
    public static final String MKB1000 = "mkb1000";

    private String chartType;
	private String title;
	private String yaxisFormatter = null;
	private boolean showLegend =false;
	private Serie[] series;
	public Chart(){

	}
	/**
	 * Keeps the varargs array itself, so getSeries returns that same array; chartType stays null
	 * until it is set.
	 */
	public Chart(String title, Serie ... series){
		this.title = title;
		this.series = series;
	}
	
	public String getTitle() {
		return title;
	}
	public Serie[] getSeries() {
		return series;
	}

	public String getChartType() {
		return chartType;
	}

	public void setChartType(String chartType) {
		this.chartType = chartType;
	}

	public String getYaxisFormatter() {
		return yaxisFormatter;
	}

	public void setYaxisFormatter(String yaxisFormatter) {
		this.yaxisFormatter = yaxisFormatter;
	}
	public boolean isShowLegend() {
		return showLegend;
	}
	public void setShowLegend(boolean showLegend) {
		this.showLegend = showLegend;
	}
	
	/**
	 * Delegates to JSONUtils; on IOException it prints the trace and returns an empty string
	 * instead of throwing.
	 */
	public String toJSONString() {
		try {
			return JSONUtils.toString(this);
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}
}
