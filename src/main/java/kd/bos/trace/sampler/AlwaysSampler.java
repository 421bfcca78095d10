/*
 * Sampler that accepts every span, whatever span it is given.
 */
package kd.bos.trace.sampler;

import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.Sampler;

/**
 * 对所有跟踪都进行采样
 */
public class AlwaysSampler implements Sampler {

    public boolean isSampled(InnerSpan span) {
        return true;
    }

}
