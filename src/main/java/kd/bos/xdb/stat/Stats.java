package kd.bos.xdb.stat;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts of statements run through xdb; counting can be paused.
 */
public class Stats {

    private static final Stats instance = new Stats();

    private volatile boolean paused;
    private final AtomicLong sqlCount = new AtomicLong();

    /**
     * Resets the counts and returns the process-wide statistics.
     */
    public static Stats getAndReset() {
        instance.sqlCount.set(0);
        return instance;
    }

    public static Stats get() {
        return instance;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void countSQL() {
        if (!paused) {
            sqlCount.incrementAndGet();
        }
    }

    public long getSqlCount() {
        return sqlCount.get();
    }
}
