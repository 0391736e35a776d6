/*
 * Builds two static lookup families once: sineTable holds 256-step sine modulation offsets in
 * 16.16 fixed point for two ranges and eight depths, and ampTable holds shifted ramps for two
 * ranges and four shifts. initTables is guarded by a flag, so repeat calls do nothing.
 */
package audio.synth;

public final class SynthTables {

	static final int[][][] sineTable = new int[2][8][256];
	static final int[][][] ampTable = new int[2][4][256];
	private static boolean initialized = false;
	private static final double[][] pitchDepths = {
		{0.0, 1/360.0, 1/180.0, 1/120.0, 1/90.0, 1/60.0, 1/30.0, 1/15.0},
		{0.0, 1/480.0, 1/240.0, 1/120.0, 1/48.0, 1/24.0, 1/6.0, 7/24.0},
	};
	private static final byte[][] shifts = {
		{31, 6, 4, 3},
		{31, 2, 1, 0},
	};

	static int clamp(int val, int max, int min) {
		// Argument order is max then min; e.g. val 300 with max 255 and min 0 gives 255.
		return val > max ? max : val < min ? min : val;
	}

	static void initTables() {
		double gain;

		if (initialized)
			return;
		initialized = true;

		for (int r = 0; r < 2; r++) {
			for (int s = 0; s < 8; s++) {
				double amount = pitchDepths[r][s];
				for (int i = 0; i < 256; i++) {
					gain = 0.6 * (amount) * Math.sin(i * 2 * Math.PI / 256.0) + 1.0;
					// (gain-1)*65536 leaves 0.6*depth*sin in 16.16; e.g. depth 1/15 at i=64 gives
					// 2621.
					sineTable[r][s][i] = (int)((gain-1)*65536.0);
				}
			}

			for (int c = 0; c < 4; c++) {
				for (int i = 0; i < 256; i++)
					ampTable[r][c][i] = (((i*4) >> shifts[r][c]) * 2) << 2;
			}
		}
	}

	static void accumulate(int[] target, int index, int value) {
		target[index] += value;
	}

}
