/*
 * Holds a base value, two pitch bytes and a phase, and caches a 4-by-16 table of the base scaled
 * by four fixed ratios and by a multiple. setBase rebuilds the table only when the base actually
 * changes, so getScaled reads between changes cost one array lookup.
 */
package audio.synth;

public final class Pitch {

	private static float[] ratios = {1.000F, 1.414F, 1.581F, 1.732F};

	private final int[][] scaled = new int[4][16];
	private int base = 0;
	private int pitchLow = 0;
	private int pitchHigh = 0;
	private int phase = 0;

	Pitch() {
	}

	final int getPitchLow() {
		return pitchLow;
	}

	final int getScaled(int ratio, int multiple) {
		return scaled[ratio][multiple];
	}

	final void setBase(int base) {
		if (this.base == base)
			return;

		this.base = base;

		for (int s = 0; s < 4; s++) {
			double scalar = (double)ratios[s] * base / 1.0;
			for (int t = 0; t < 16; t++) {
				// Column 0 uses multiple 1 and column t uses 2t; e.g. ratio 1.414 with base 100
				// gives 141 at t=0 and 848 at t=3.
				int mult = (t != 0) ? t*2 : 1;
				scaled[s][t] = (int)(mult * scalar);
			}
		}
	}

	final int getPitchHigh() {
		return pitchHigh;
	}

	final void setPitchLow(int pl) {
		// Keeps only the low 8 bits, so the stored value is always 0 to 255.
		pitchLow = pl & 0xFF;
	}

	final int getPhase() {
		return phase;
	}

	final void setPitchHigh(int pitch) {
		this.pitchHigh = pitch & 0xFF;
	}

	final int getBase() {
		return base;
	}

	final void setPhase(int phase) {
		this.phase = phase;
	}

}
