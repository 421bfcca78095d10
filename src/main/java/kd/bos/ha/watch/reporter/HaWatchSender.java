/*
 * Moves queued metric measures into the HA watch server's metric data store, where the alarm
 * monitor's statistics queries can read them. QueueableSender batches the measures and calls
 * doSend. doSend turns each Measure into a MetricData field by field and stores it one by one.
 */
package kd.bos.ha.watch.reporter;

import java.util.Collection;
import java.util.Date;

import kd.bos.ha.watch.alarm.MetricData;
import kd.bos.ha.watch.server.WatchServer;
import kd.bos.metric.reporter.cloudmetric.measurements.Measure;
import kd.bos.metric.reporter.cloudmetric.measurements.QueueableSender;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HaWatchSender extends QueueableSender {

    private static Logger logger = LoggerFactory.getLogger(HaWatchSender.class);

    /**
     * Default queue size that the no-argument constructor passes to QueueableSender.
     */
    private static int MAX_MEASURES_IN_SINGLE_POST = 50;

    public HaWatchSender() {
        super(MAX_MEASURES_IN_SINGLE_POST);
    }

    public HaWatchSender(int queueSize) {

        super(queueSize);
    }

    public HaWatchSender(int queueSize, int maxCacheTime) {

        super(queueSize, maxCacheTime);
    }

    protected boolean doSend(Collection<Measure> measuresToSend) {
        // Measures are refused while the server's action monitor is not started, and false reports
        // the batch as not sent.
        if(!WatchServer.getInstance().getActionMonitor().isStarted()){
            return false;
        }

        try {
            for (Measure item : measuresToSend) {
                MetricData metricData = portMeasureToMetricDate(item);
                WatchServer.getInstance().getMetricDataStore().putData(metricData);
            }
            return true;
        } catch (Exception ex) {
            // Measures stored before the failure stay in the store, so a false result can follow a
            // partial write.
            logger.warn("couldn't sent metrics to HAWatch, reason: {}", ex.getMessage(), ex);
            return false;
        }
    }

    private MetricData portMeasureToMetricDate(Measure m){
        MetricData metricData = new MetricData();
        metricData.setCategory(m.getCategory());
        metricData.setMetricName(m.getName());
        metricData.setDimensionValues(m.getTags());
        // The measure's timestamp is read as epoch milliseconds.
        metricData.setTimestamp(new Date(m.getTimestamp()));
        metricData.setValue(m.getValue().doubleValue());
        return metricData;
    }

}
