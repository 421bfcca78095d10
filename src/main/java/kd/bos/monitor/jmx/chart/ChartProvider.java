package kd.bos.monitor.jmx.chart;

import java.util.List;

public interface ChartProvider {

	List<Chart> getCharts();
}
