/*
 * Estimates the average deep size of sampled objects on a background thread started by the
 * constructor. Callers hand objects in with addObject; once a second the thread takes the latest
 * one, measures it with ehcache SizeOf and folds it into the average that getSize reports.
 */
package kd.bos.algo.util.sizer;

import org.ehcache.sizeof.SizeOf;
import org.ehcache.sizeof.filters.SizeOfFilter;

public class ObjectSizerSampler implements Runnable {

    private int count = 1;
    private long sum = 0;
    private int size;

    private Object object;

    private SizeOf sizeOf = SizeOf.newInstance(new SizeOfFilter[0]);

    private String name;

    /**
     * defaultSize counts as the first sample, so the average starts there.
     */
    public ObjectSizerSampler(int defaultSize, String name) {
        sum = defaultSize;
        size = defaultSize;
        this.name = name;
        start();
    }

    public void start() {
        new Thread(this, name).start();
    }

    public void addObject(Object o) {
        object = o;

    }

    public long getSize() {
        return size;
    }

    @Override
    public void run() {
        while (true) {
            if (count == Integer.MAX_VALUE) {
                count = 1;
                sum = size;
            }
            if (object != null) {
                Object v = object;
                object = null;
                if (v != null) {
                    calc(v);
                }
            }
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
            }
        }

    }

    private void calc(Object v) {
        count++;
        sum += sizeOf.deepSizeOf(v);
        // The average refreshes every tenth sample: defaultSize 100 plus nine samples of 200 give
        // count 10, sum 1900, size 190.
        if (count % 10 == 0) {
            size = (int) (1.0D * sum / count);
        }
    }
}
