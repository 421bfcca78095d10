package kd.bos.metric.core;

import kd.bos.metric.Snapshot;

/**
 * Adapts a Dropwizard Snapshot to the kd.bos Snapshot interface by plain delegation.
 */
public class SnapshotWrapper implements Snapshot {
  private com.codahale.metrics.Snapshot inner;

  public SnapshotWrapper(com.codahale.metrics.Snapshot inner) {
    this.inner = inner;
  }

  @Override
  public double getValue(double quantile) {
    return inner.getValue(quantile);
  }

  @Override
  public double getMean() {
    return inner.getMean();
  }

  @Override
  public long getMin() {
    return inner.getMin();
  }

  @Override
  public long getMax() {
    return inner.getMax();
  }

  @Override
  public int size() {
    return inner.size();
  }
}
