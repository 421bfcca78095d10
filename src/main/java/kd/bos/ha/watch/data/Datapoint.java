/*
 * A single timestamped number with the dimensions it belongs to, either one period's aggregate or
 * one raw sample, as returned in arrays by the MetricDataStore queries.
 */
package kd.bos.ha.watch.data;

import java.util.Date;
import java.util.Map;

/**
 * 一个统计周期的聚合值(或一条原始数据)及其维度
 */
public class Datapoint {
    private Date timestamp;
    /**
     * Despite the plural name, holds one boxed value, which may be null.
     */
    private Double values;
    private Map<String, String> dimensionValues;

    public Datapoint() {
    }

    /**
     * Stores the map reference as given, so later changes to that map show through.
     */
    public Datapoint(Date timestamp, Double values, Map<String, String> dimensionValues) {
        this.timestamp = timestamp;
        this.values = values;
        this.dimensionValues = dimensionValues;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public Double getValues() {
        return values;
    }

    public void setValues(Double values) {
        this.values = values;
    }

    public Map<String, String> getDimensionValues() {
        return dimensionValues;
    }

    public void setDimensionValues(Map<String, String> dimensionValues) {
        this.dimensionValues = dimensionValues;
    }
}
