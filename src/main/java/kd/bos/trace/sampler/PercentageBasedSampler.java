package kd.bos.trace.sampler;

import java.util.BitSet;
import java.util.Random;

import kd.bos.trace.core.InnerSpan;
import kd.bos.trace.core.Sampler;

/**
 * Samples the configured fraction of spans: out of every 100 spans exactly percentage * 100 are
 * sampled, at random places among them.
 */
public class PercentageBasedSampler implements Sampler {
	private final SamplerProperties configuration;
	private final BitSet sampleDecisions;
	private int counter = 0;

	public PercentageBasedSampler(SamplerProperties configuration) {
		this.configuration = configuration;
		this.sampleDecisions = randomBitSet(100, Math.round(configuration.getPercentage() * 100), new Random());
	}

	@Override
	public synchronized boolean isSampled(InnerSpan span) {
		if (span == null || this.configuration.getPercentage() == 0) {
			return false;
		}
		if (this.configuration.getPercentage() == 1.0f) {
			return true;
		}
		boolean result = this.sampleDecisions.get(this.counter);
		this.counter = (this.counter + 1) % 100;
		return result;
	}

	/**
	 * cardinality bits set among size, chosen by reservoir sampling.
	 */
	static BitSet randomBitSet(int size, int cardinality, Random rnd) {
		BitSet result = new BitSet(size);
		int[] chosen = new int[cardinality];
		int i;
		for (i = 0; i < cardinality; ++i) {
			chosen[i] = i;
			result.set(i);
		}
		for (; i < size; ++i) {
			int j = rnd.nextInt(i + 1);
			if (j < cardinality) {
				result.clear(chosen[j]);
				result.set(i);
				chosen[j] = i;
			}
		}
		return result;
	}
}
