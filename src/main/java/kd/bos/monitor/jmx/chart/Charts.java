/*
 * Plain bean holding an array of Chart objects via getter and setter.
 */
package kd.bos.monitor.jmx.chart;

public class Charts {

	private Chart[] charts ;

	public Chart[] getCharts() {
		return charts;
	}

	public void setCharts(Chart[] charts) {
		this.charts = charts;
	}
}
