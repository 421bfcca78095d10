/*
 * One reported sample of a metric: its category and name, the dimension values it was taken with,
 * when it was taken and the number, all set through setters with no checks.
 */
package kd.bos.ha.watch.alarm;

import java.util.Date;
import java.util.Map;

/**
 * 一条上报的监控数据
 */
public class MetricData {
    private String category;
    private String metricName;
    /**
     * Kept as the map passed to the setter, not a copy.
     */
    private Map<String, String> dimensionValues;
    private Date timestamp;
    /**
     * Boxed, so a sample may carry null instead of a number and must be checked before unboxing.
     */
    private Double value;

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getMetricName() {
        return metricName;
    }

    public void setMetricName(String metricName) {
        this.metricName = metricName;
    }

    public Map<String, String> getDimensionValues() {
        return dimensionValues;
    }

    public void setDimensionValues(Map<String, String> dimensionValues) {
        this.dimensionValues = dimensionValues;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Double getValue() {
        return value;
    }

    public void setValue(Double value) {
        this.value = value;
    }
}
