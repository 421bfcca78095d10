/*
 * Adapts a Codahale Timer to the platform's own Timer interface by forwarding each call to the
 * wrapped instance. Results that are themselves library objects, the snapshot and the timing
 * context, are wrapped again in SnapshotWrapper and ContextWrapper, so callers only see platform
 * types.
 */
package kd.bos.metric.core;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import kd.bos.metric.Snapshot;
import kd.bos.metric.Timer;

public class TimerWrapper implements Timer {
  private com.codahale.metrics.Timer inner;

  public TimerWrapper(com.codahale.metrics.Timer inner) {
    this.inner = inner;
  }

  @Override
  public long getCount() {
    return inner.getCount();
  }

  @Override
  public double getFifteenMinuteRate() {
    return inner.getFifteenMinuteRate();
  }

  @Override
  public double getFiveMinuteRate() {
    return inner.getFiveMinuteRate();
  }

  @Override
  public double getMeanRate() {
    return inner.getMeanRate();
  }

  @Override
  public double getOneMinuteRate() {
    return inner.getOneMinuteRate();
  }

  @Override
  public Snapshot getSnapshot() {
    return new SnapshotWrapper(inner.getSnapshot());
  }

  @Override
  public void update(long duration, TimeUnit unit) {
    inner.update(duration, unit);
  }

  @Override
  public <T> T time(Callable<T> event) throws Exception {
    return inner.time(event);
  }

  @Override
  public Context time() {
    return new ContextWrapper(inner.time());
  }

  /**
   * Wraps a running Codahale timing context; stop records the elapsed time into the timer that
   * started it and returns that time in nanoseconds, as the library does.
   */
  public static class ContextWrapper implements Context {
    private com.codahale.metrics.Timer.Context context;

    public ContextWrapper(com.codahale.metrics.Timer.Context context) {
      this.context = context;
    }

    @Override
    public void close() {
      context.close();
    }

    @Override
    public long stop() {
      return context.stop();
    }
  }
}
