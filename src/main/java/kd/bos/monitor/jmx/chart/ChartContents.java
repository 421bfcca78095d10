/*
 * Supplies the default chart set through a ChartProvider. Each call to its getCharts builds a new
 * heap chart and a new CPU chart, heap first, and returns them as a fixed-size list.
 */
package kd.bos.monitor.jmx.chart;

import java.util.Arrays;
import java.util.List;

public class ChartContents {
    public static ChartProvider getChartProvider(){
        return new ChartProvider() {
            @Override
            public List<Chart> getCharts() {
                return Arrays.asList(createHeapChart(), createCpuChart());
            }
        };
    }

    /**
     * A single series with no label, so legend display keeps its default of false.
     */
    private static Chart createCpuChart(){
        Chart chart = new Chart("Cpu负载(%)",
                new Serie(new Jmx("java.lang:type=OperatingSystem","ProcessCpuLoad",null)));
        chart.setYaxisFormatter(Chart.PERCENT);
        return chart;

    }
    /**
     * Series are added in the order max, committed, used, each reading one key of the
     * HeapMemoryUsage attribute; the legend tells them apart.
     */
    private static Chart createHeapChart(){
        Serie used = new Serie("used", new Jmx("java.lang:type=Memory","HeapMemoryUsage","used"));
        Serie committed = new Serie("committed", new Jmx("java.lang:type=Memory","HeapMemoryUsage","committed"));
        Serie max = new Serie("max", new Jmx("java.lang:type=Memory","HeapMemoryUsage","max"));
        Chart chart = new Chart("堆内存", max, committed, used);
        chart.setShowLegend(true);
        chart.setYaxisFormatter(Chart.MKB1024);
        return chart;
    }


}
