/*
 * Empty base class that adds nothing to the Sender contract.
 */
package kd.bos.metric.reporter.cloudmetric.measurements;

public abstract class AbstractSender implements Sender {
}
