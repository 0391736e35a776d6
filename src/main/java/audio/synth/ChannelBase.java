package audio.synth;

/**
 * The FM core's shared part: the two timers, the tone (SSG) chip, the status flags, the LFO that
 * all channels share and the rates that turn chip samples into output samples.
 */
public abstract class ChannelBase extends Timer {
	/**
	 * FM samples per LFO step for mode bits 0-2; an LFO cycle has 128 steps.
	 */
	private static final int[] lfoPeriods = {108, 77, 71, 67, 62, 44, 8, 5};
	/**
	 * Clock cycles per FM sample for the prescalers set through registers 0x2D, 0x2E and 0x2F.
	 */
	private static final int[] prescalers = {72, 36, 24};
	/**
	 * Operator for bits 2-3 of an operator register: offsets 0, 4, 8 and 12 address operators
	 * 1, 3, 2 and 4.
	 */
	private static final int[] slots = {0, 2, 1, 3};

	/**
	 * LFO phase steps per output sample, with 15 fraction bits over an 8-bit phase.
	 */
	static int[] stepTable = new int[8];

	/**
	 * Bit 0 timer A, bit 1 timer B; bits 2-4 are the PCM flags.
	 */
	public int statusFlags;
	int gain = 1 << 14;
	/**
	 * The channel whose operators may take their own frequencies (channel 3 mode).
	 */
	int specialIndex = 2;
	Envelope2 specialChannel;
	final Modulator modulator = new Modulator();
	public final SoundChip ssg = new SoundChip();
	int clockRate;
	private int sampleRate = 44100;
	private int prescaler;

	protected ChannelBase() {
		SynthTables.initTables();
	}

	/**
	 * Recomputes the timer unit, the operator step scale and the LFO steps from the clock, the
	 * prescaler and the output rate. Example: clock 3993600 with prescaler 0 gives 55466 FM
	 * samples a second, 1.258 per output sample at 44100.
	 */
	void updateRates() {
		double fmRate = (double)clockRate / prescalers[prescaler];
		setClockRate((int)fmRate);
		modulator.scale = fmRate / sampleRate;
		for (int i = 0; i < 8; i++)
			stepTable[i] = (int)(65536.0 * modulator.scale / lfoPeriods[i]);
	}

	void setClock(int clock, int rate) {
		clockRate = clock;
		sampleRate = rate;
		// The tone chip runs at a quarter of this clock, and its tables count half periods.
		ssg.setClock(clock / 4, rate);
	}

	void resetState() {
		prescaler = 0;
		updateRates();
	}

	void resetStatus() {
		statusFlags = 0;
	}

	void setPrescaler(int index) {
		prescaler = index;
		updateRates();
	}

	/**
	 * Registers 0x30-0x8F of either bank; the others reaching here are ignored.
	 */
	void writeOperator(Envelope2 unit, int reg, int value) {
		if (reg == (0x30 | specialIndex))
			specialChannel = unit;
		Operator op = unit.operators[slots[reg >> 2 & 3]];
		switch (reg & 0xF0) {
			case 0x30:
				op.multiple = value & 15;
				break;
			case 0x40:
				op.totalLevel = value & 127;
				break;
			case 0x50:
				op.keyScale = value >> 6 & 3;
				op.attackRate = value & 31;
				break;
			case 0x60:
				op.ampMod = (value & 128) != 0;
				op.decayRate = value & 31;
				break;
			case 0x70:
				op.sustainRate = value & 31;
				break;
			case 0x80:
				// Level 15 is 93 dB, the others 3 dB a step; 32 envelope steps make 3 dB.
				op.sustainLevel = ((value >> 4) == 15 ? 31 : value >> 4) << 21;
				op.releaseRate = (value & 15) * 2 + 1;
				break;
		}
	}

}
