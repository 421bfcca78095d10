/*
 * Precomputes one full cycle of smooth weighted round-robin picks, with length equal to the weight
 * sum, and hands them out in order through getNextIndex.
 */
package kd.bos.db.datasource;

/**
 * 平滑的加权轮询
 */
class SmoothWeightedBalancing {
	private int counter;
	private int[] roundIndex;

	SmoothWeightedBalancing(int[] weights) {
		this.roundIndex = buildRoundIndex(weights);
	}

	/**
	 * Weights {1,2,3} give the cycle 2 1 0 2 1 2. Each round adds every weight to its running
	 * value, picks the largest (ties go to the lower index), and subtracts the total from the
	 * pick.
	 */
	private int[] buildRoundIndex(int[] weights) {
		int sum = 0;
		for (int i = 0, n = weights.length; i < n; i++) {
			int w = weights[i];
			if (w < 0) {
				w = 0;
			}
			sum += w;
		}

		if (sum == 0) {
			// Fails when every weight is zero or negative.
			throw new IllegalArgumentException(weights.length + "份权重不能全<=0");
		}

		int[] ret = new int[sum];
		int[] cur_weights = new int[weights.length];
		for (int i = 0; i < sum; i++) {
			int index = -1;
			int total = 0;
			for (int j = 0; j < weights.length; j++) {
				cur_weights[j] += weights[j];

				total += weights[j];

				if (index == -1 || cur_weights[index] < cur_weights[j]) {
					index = j;
				}
			}

			cur_weights[index] -= total;
			ret[i] = index;
		}

		return ret;
	}

	int getNextIndex() {
		// floorMod keeps the index in range even after counter wraps to negative values.
		return this.roundIndex[Math.floorMod(counter++, roundIndex.length)];
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(this.roundIndex.length * 4);
		for (int index : roundIndex) {
			if (sb.length() != 0) {
				sb.append(" ");
			}
			sb.append(index);
		}
		return sb.toString();
	}

	/**
	 * Weights {1,2,3} print the 1-based sequence 3 2 1 3 2 3.
	 */
	public static void main(String[] args) {
		SmoothWeightedBalancing sb = new SmoothWeightedBalancing(new int[] { 1, 2, 3 });
		System.out.print("轮询位置依次为：");
		for (int i = 0; i < 6; i++) {
			System.out.print(" " + (sb.getNextIndex() + 1));
		}
	}
}
