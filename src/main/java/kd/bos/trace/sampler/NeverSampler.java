/*
 * Sampler that rejects every span; INSTANCE is a shared, stateless instance for reuse.
 */
package kd.bos.trace.sampler;

import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.Sampler;

/**
 * 不采任何sample.
 */
public class NeverSampler implements Sampler{
	
	public static final NeverSampler INSTANCE=new NeverSampler();

	public boolean isSampled(InnerSpan span){
		return false;
	}
}
