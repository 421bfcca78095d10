package kd.bos.id;

import java.util.Date;

/**
 * Time-ordered long ids: milliseconds since 2018-01-01 UTC in the high bits, then a 10-bit worker
 * id and a 12-bit sequence within the millisecond.
 */
public class IDGenner {

    static final long EPOCH = 1514764800000L;
    private static final int WORKER_BITS = 10;
    private static final int SEQUENCE_BITS = 12;
    private static final long MAX_SEQUENCE = (1L << SEQUENCE_BITS) - 1;

    private final long workerId;
    private long lastTimestamp;
    private long sequence;

    /**
     * @param workerId the worker part of every id, 0 to 1023
     * @param lastTimestamp ids are never issued for an earlier millisecond than this
     */
    public IDGenner(int workerId, long lastTimestamp) {
        this.workerId = workerId & ((1 << WORKER_BITS) - 1);
        this.lastTimestamp = lastTimestamp;
    }

    public synchronized long genId() {
        long ts = System.currentTimeMillis();
        if (ts < lastTimestamp) {
            ts = lastTimestamp;
        }
        if (ts == lastTimestamp) {
            sequence = (sequence + 1) & MAX_SEQUENCE;
            if (sequence == 0) {
                ts = lastTimestamp + 1;
                while (System.currentTimeMillis() < ts) {
                    Thread.yield();
                }
            }
        } else {
            sequence = 0;
        }
        lastTimestamp = ts;
        return ((ts - EPOCH) << (WORKER_BITS + SEQUENCE_BITS)) | (workerId << SEQUENCE_BITS) | sequence;
    }

    public Date getCreateTime(long id) {
        return new Date((id >>> (WORKER_BITS + SEQUENCE_BITS)) + EPOCH);
    }
}
