/*
 * Sender contract: send takes one measure, plus flush and the close inherited from Closeable.
 */
package kd.bos.metric.reporter.cloudmetric.measurements;

import java.io.Closeable;

public interface Sender extends Closeable {

    void flush();

    void send(Measure m);
}
