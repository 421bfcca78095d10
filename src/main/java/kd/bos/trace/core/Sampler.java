/*
 * Decides per span whether it is sampled; DefaultTracer makes unsampled spans non-exportable.
 */
package kd.bos.trace.core;

public interface Sampler {
	boolean isSampled(InnerSpan span);
}
