package audio.synth;

/**
 * One FM channel: four operators joined by one of eight algorithms, operator 1 fed back into
 * itself, with the LFO depths from its pan register.
 */
final class Envelope2 {
	/**
	 * For each algorithm, the operators feeding operators 2, 3 and 4, then the operators heard;
	 * bit n stands for operator n + 1. Algorithm 0 is the chain 1-2-3-4, algorithm 7 four
	 * carriers.
	 */
	private static final int[][] routes = {
		{1, 2, 4, 8}, {0, 3, 4, 8}, {0, 2, 5, 8}, {1, 0, 6, 8},
		{1, 0, 4, 10}, {1, 1, 1, 14}, {1, 0, 0, 14}, {0, 0, 0, 15},
	};

	final Operator[] operators = new Operator[4];
	private final int[] outputs = new int[4];
	private Modulator modulator;
	private ToneType toneType = ToneType.typeN;
	private int[] route = routes[0];
	private int feedback;
	private int pitchDepth;
	private int ampDepth;
	private int last;
	private int previous;

	Envelope2() {
		for (int i = 0; i < 4; i++)
			operators[i] = new Operator();
	}

	void setModulator(Modulator modulator) {
		this.modulator = modulator;
		for (Operator op : operators)
			op.modulator = modulator;
	}

	void setToneType(ToneType toneType) {
		this.toneType = toneType;
	}

	void setFrequency(int period) {
		for (Operator op : operators)
			op.setFrequency(period);
	}

	void setFeedback(int feedback) {
		this.feedback = feedback;
	}

	void setAlgorithm(int algorithm) {
		route = routes[algorithm];
	}

	/**
	 * Bits 4-5 are the amplitude depth and bits 0-2 the pitch depth; bits 6-7 (the outputs) are
	 * read by the chip.
	 */
	void setPanRegister(int value) {
		ampDepth = value >> 4 & 3;
		pitchDepth = value & 7;
	}

	/**
	 * Bits 0-3 key operators 1-4 on; a clear bit keys its operator off.
	 */
	void keyOnOperators(int bits) {
		for (int i = 0; i < 4; i++)
			operators[i].keyOn((bits >> i & 1) != 0);
	}

	void setActive(boolean active) {
		keyOnOperators(active ? 15 : 0);
	}

	void reset() {
		for (Operator op : operators)
			op.reset();
		setAlgorithm(0);
		setFeedback(0);
		setPanRegister(0);
		last = previous = 0;
	}

	/**
	 * Bit 0 while an operator sounds, bit 1 when it also takes the LFO.
	 */
	int activityBits() {
		for (Operator op : operators) {
			if (op.stage != EnvelopeStage.off)
				return (pitchDepth | ampDepth) != 0 ? 3 : 1;
		}
		return 0;
	}

	int output() {
		return output(0, 0);
	}

	int outputWithLfo() {
		int type = toneType.ordinal();
		return output(SynthTables.sineTable[type][pitchDepth][modulator.phase],
				SynthTables.ampTable[type][ampDepth][modulator.amplitude]);
	}

	private int output(int pitchDev, int ampAtt) {
		int sum = 0;
		for (int i = 0; i < 4; i++) {
			int input = 0;
			if (i == 0) {
				// Feedback 7 turns the last two outputs into up to two cycles of phase.
				if (feedback != 0)
					input = last + previous >> 10 - feedback;
			} else {
				for (int j = 0; j < i; j++) {
					if ((route[i - 1] >> j & 1) != 0)
						input += outputs[j];
				}
				input >>= 1;
			}
			outputs[i] = operators[i].output(input, pitchDev, ampAtt);
			if ((route[3] >> i & 1) != 0)
				sum += outputs[i];
		}
		previous = last;
		last = outputs[0];
		return sum;
	}

}
