package audio.synth;

/**
 * The LFO position that the six channels share, and the FM samples per output sample.
 */
final class Modulator {
	/**
	 * 0-255, indexes SynthTables.sineTable.
	 */
	int phase;
	/**
	 * 0-252, indexes SynthTables.ampTable.
	 */
	int amplitude;
	double scale;

	void setPhase(int phase) {
		this.phase = phase;
	}

	void setAmplitude(int amplitude) {
		this.amplitude = amplitude;
	}

}
