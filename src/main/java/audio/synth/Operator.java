package audio.synth;

/**
 * One FM operator: a sine whose phase runs at a multiple of the channel's frequency, shaped by an
 * attack, decay, sustain and release envelope and by the total level.
 */
final class Operator {
	/**
	 * Envelope levels carry 16 fraction bits; 1023 (96 dB) is silent.
	 */
	private static final int SILENT = 1023 << 16;
	private static final int[] sine = new int[1024];

	static {
		for (int i = 0; i < 1024; i++)
			sine[i] = (int)(Math.sin((i + 0.5) * Math.PI / 512) * 8191);
	}

	private final Pitch pitch = new Pitch();
	Modulator modulator;
	EnvelopeStage stage = EnvelopeStage.off;
	int level = SILENT;
	int multiple;
	int totalLevel;
	int keyScale;
	int attackRate;
	int decayRate;
	int sustainRate;
	int releaseRate;
	int sustainLevel;
	boolean ampMod;
	private int keyCode;

	/**
	 * The period holds a 3-bit block over an 11-bit number. The step at multiple 1 is
	 * (number << block) / 2 over 2^20 of a cycle per FM sample; the phase here counts 2^26 a cycle.
	 * Example: number 1039 at block 4 gives about 440 Hz.
	 */
	void setFrequency(int period) {
		keyCode = period >> 9 & 31;
		pitch.setBase((int)(((period & 2047) << (period >> 11 & 7)) * 16 * modulator.scale));
	}

	void keyOn(boolean on) {
		boolean keyed = stage != EnvelopeStage.off && stage != EnvelopeStage.release;
		if (on && !keyed) {
			stage = EnvelopeStage.attack;
			pitch.setPhase(0);
		} else if (!on && keyed) {
			stage = EnvelopeStage.release;
		}
	}

	void reset() {
		stage = EnvelopeStage.off;
		level = SILENT;
		multiple = totalLevel = keyScale = 0;
		attackRate = decayRate = sustainRate = releaseRate = sustainLevel = 0;
		ampMod = false;
		pitch.setPhase(0);
	}

	/**
	 * A 5-bit rate doubled and raised by key scaling, 0-63; rate 0 stays 0.
	 */
	private int rate(int rate) {
		return rate == 0 ? 0 : Math.min(63, rate * 2 + (keyCode >> (3 - keyScale)));
	}

	/**
	 * Envelope levels per output sample, with 16 fraction bits. The chip adds (4 + r % 4) << r / 4
	 * levels per 49152 of its samples, so r = 32 moves one level in 48 samples.
	 */
	private int step(int r) {
		return r == 0 ? 0 : (int)((4 + (r & 3) << (r >> 2)) * modulator.scale * 4 / 3);
	}

	/**
	 * Moves the envelope and the phase one output sample on and returns the sample, about -8191
	 * to 8191. input is added to the phase in 1/1024 of a cycle; pitchDev (16 fraction bits)
	 * scales the phase step and ampAtt adds attenuation where amplitude modulation is on.
	 */
	int output(int input, int pitchDev, int ampAtt) {
		switch (stage) {
			case attack:
				// The attack falls by a sixteenth of the level per chip step, so it curves; from
				// rate 62 on it is immediate.
				int r = rate(attackRate);
				level = r >= 62 ? 0 : level - (int)(((long)level + 65536) * step(r) >> 20);
				if (level <= 0) {
					level = 0;
					stage = EnvelopeStage.decay;
				}
				break;
			case decay:
				level += step(rate(decayRate));
				if (level >= sustainLevel)
					stage = EnvelopeStage.sustain;
				break;
			case sustain:
				level = Math.min(level + step(rate(sustainRate)), SILENT);
				break;
			case release:
				level += step(rate(releaseRate));
				if (level >= SILENT) {
					level = SILENT;
					stage = EnvelopeStage.off;
				}
				break;
			default:
				return 0;
		}
		int inc = pitch.getScaled(0, multiple);
		pitch.setPhase(pitch.getPhase() + inc + (int)((long)inc * pitchDev >> 16));
		// Attenuation counts 8192 to 96 dB: 8 a level step, 64 a total level step (0.75 dB).
		int att = (level >> 13) + (totalLevel << 6) + (ampMod ? ampAtt : 0);
		if (att >= 8192)
			return 0;
		return sine[(pitch.getPhase() >> 16) + input & 1023] * SoundChip2.volumeTable[(att >> 6) + 32] >> 16;
	}

}
