/*
 * Emulates a sound chip with three square-wave tone channels, one shared noise generator and one
 * envelope generator, all driven by sixteen registers. writeRegister stores a byte and recomputes
 * only the rate or level that register feeds, while setClock derives the base rates from the chip
 * clock and output rate and then recomputes every rate; until setClock runs, all bases are zero.
 * render mixes the channels at four substeps per output sample and adds the result into an
 * interleaved stereo buffer. The lookup tables are static and shared by every instance, and each
 * constructor rebuilds them.
 */
package audio.synth;

public final class SoundChip {

	/**
	 * Sixteen envelope shapes of 64 steps each, built by buildTables as two 32-step segments.
	 */
	private static int[][] waveTables = new int[16][64];
	/**
	 * 2048 words, each holding 32 consecutive output bits of a 17-bit shift register.
	 */
	private static int[] noiseTable = new int[2048];
	private static int[] expTable = new int[32];
	/**
	 * Segment type per half-shape, indexing startValues and stepValues: 0 stays at 0, 1 rises 0 to
	 * 31, 2 falls 31 to 0, 3 holds at 31.
	 */
	private static int[] segmentTypes = new int[] {2, 0, 2, 0, 2, 0, 2, 0, 1, 0, 1, 0, 1, 0, 1, 0,
							  					2, 2, 2, 0, 2, 1, 2, 3, 1, 1, 1, 3, 1, 2, 1, 0};
	private static byte[] startValues = new byte[] {0, 0, 31, 31};
	private static byte[] stepValues = new byte[] {0, 1, -1, 0};

	static {
		expTable[0] = -1;
	}

	private int wavePos;
	private int waveRate;
	private int noiseCounter;
	private int noiseRate;
	private int toneBase;
	private int waveBase;
	private int noiseBase;
	private int[] registers = new int[16];
	private int[] waveform = null;
	/**
	 * Each level is a one-element array so render can swap a channel's holder for the shared
	 * envelope holder and still read element 0.
	 */
	private int[][] levels = new int[3][1];
	/**
	 * Phase accumulators; bit 26 is the square-wave output, so the tone flips every 2^26 /
	 * increment substeps.
	 */
	private int[] phases = new int[3];
	private int[] phaseIncrements = new int[3];
	private final byte[] toneEnable = new byte[3];
	private final byte[] noiseEnable = new byte[3];
	/**
	 * Bits 0 to 2 let channels 0 to 2 be audible; setMixerControl stores the complement of its
	 * argument.
	 */
	private int mixerControl;

	SoundChip() {
		buildTables();
		buildNoiseTable();
		reset();
		mixerControl = 0x3F;
	}

	private int getPhaseBits(int channel) {
		// The arithmetic shift keeps the top six bits; render masks with 1, so only bit 26
		// matters.
		return phases[channel] >> 26;
	}

	private static void buildNoiseTable() {
		// The table is static, so a nonzero first entry means an earlier instance already filled
		// it.
		if (noiseTable[0] != 0)
			return;

		int r = 0x37F1;
		for (int i = 0; i < 2048; i++) {
			int n = 0;
			for (int b = 0; b < 32; b++) {
				n = (n*2) + (r & 1);
				// Bit 0 is shifted out into n; the new bit 16 is bit 0 XOR bit 2.
				r = ((((r << 16) ^ (r << 14)) & 0x10000) | (r >> 1));
			}
			noiseTable[i] = n;
		}
	}

	public final int getRegister(int reg) {
		return registers[reg & 0xF];
	}

	final void reset() {
		// Register 7 set to 0xFF disables all tone and noise, since render inverts it; writing 13
		// also restarts the envelope on shape 0.
		for (int r = 0; r < 14; r++)
			writeRegister(r, (byte)0);
		writeRegister(7, (byte)0xFF);
		writeRegister(14, (byte)0xFF);
		writeRegister(15, (byte)0xFF);
	}

	final void reset(int mute) {
		reset();
		// A set bit i in mute silences channel i; setMixerControl then recomputes the fixed
		// levels.
		setMixerControl(mute);
	}

	final void writeRegister(int reg, byte value) {
		// Register numbers of 16 or more are ignored.
		if (reg < 16) {
			registers[reg] = value & 0xFF;
			switch (reg) {
				case 0:
				case 1:
					{
						// The 12-bit tone period is reg1's low nibble above reg0; period 0 acts as
						// 1. E.g. toneBase 95108934 with period 100 gives an increment of 951089.
						int period = ((registers[1] & 0xF) << 8) | (registers[0] & 0xFF);
						phaseIncrements[0] = period != 0 ? toneBase / period : toneBase;
					}
					break;

				case 2:
				case 3:
					{
						int period = ((registers[3] & 0xF) << 8) | (registers[2] & 0xFF);
						phaseIncrements[1] = period != 0 ? toneBase / period : toneBase;
					}
					break;

				case 4:
				case 5:
					{
						int period = ((registers[5] & 0xF) << 8) | (registers[4] & 0xFF);
						phaseIncrements[2] = period != 0 ? toneBase / period : toneBase;
					}
					break;

				case 6:
					{
						// The noise period is 5 bits; 0 acts as 1.
						byte period = (byte)(value & 0x1F);
						// noiseRate steps noiseCounter in render, so register 6 sets the noise rate.
						noiseRate = period != 0 ? noiseBase / period : noiseBase;
					}
					break;

				case 8:
					// Volume v uses odd entry 2v+1, so v=15 gives expTable[31] (5461) and v=0
					// gives 0.
					levels[0][0] = (mixerControl & 1) != 0 ? expTable[(value & 0xF)*2+1] : 0;
					break;

				case 9:
					levels[1][0] = (mixerControl & 2) != 0 ? expTable[(value & 0xF)*2+1] : 0;
					break;

				case 10:
					levels[2][0] = (mixerControl & 4) != 0 ? expTable[(value & 0xF)*2+1] : 0;
					break;

				case 11:
				case 12:
					{
						int period = ((registers[12] & 0xFF) << 8) | (registers[11] & 0xFF);
						// The envelope period is 16 bits; period 0 runs at twice waveBase instead
						// of dividing.
						waveRate = period != 0 ? waveBase / period : waveBase * 2;
					}
					break;

				case 13:
					// Selects shape value&0xF and restarts it at step 0; render needs this
					// non-null, and reset guarantees it.
					wavePos = 0;
					waveform = waveTables[value & 0x0F];
					break;
			}
		}
	}

	final void setClock(int clock, int audioRate) {
		// All three bases scale with clock/audioRate, so an increment per substep comes out as
		// base / period.
		toneBase = (int)((4096.0*1024.0) * clock / audioRate);
		waveBase = (int)((1024.0*1024.0) * clock / audioRate);
		noiseBase = (int)((4096.0) * clock / audioRate);

		int period = (registers[0] + registers[1] * 256) & 0xFFF;
		phaseIncrements[0] = period != 0 ? toneBase / period : toneBase;
		period = (registers[2] + registers[3] * 256) & 0xFFF;
		phaseIncrements[1] = period != 0 ? toneBase / period : toneBase;
		period = (registers[4] + registers[5] * 256) & 0xFFF;
		phaseIncrements[2] = period != 0 ? toneBase / period : toneBase;
		period = registers[6] & 0x1F;
		noiseRate = period != 0 ? noiseBase / period : noiseBase;
		period = (registers[11] + registers[12] * 256) & 0xFFFF;
		waveRate = period != 0 ? waveBase / period : waveBase * 2;
	}

	public final void render(int[] buffer, int samples) {
		byte[] te = toneEnable;
		byte[] ne = noiseEnable;
		// Register 7 is active-low; after inversion bits 0 to 2 enable tone and bits 3 to 5 enable
		// noise.
		byte mixer = (byte)~registers[7];
		// channels in envelope mode share this holder, refilled from the waveform per step
		int[] env = new int[1];
		// A channel follows the envelope when bit 4 of its volume register is set and the mixer
		// lets it sound.
		int[] level0 = (mixerControl & 1) != 0 && (registers[8] & 0x10) != 0 ? env : levels[0];
		int[] level1 = (mixerControl & 2) != 0 && (registers[9] & 0x10) != 0 ? env : levels[1];
		int[] level2 = (mixerControl & 4) != 0 && (registers[10] & 0x10) != 0 ? env : levels[2];
		int out = 0;

		// With no tone or noise enabled and all volumes zero, the buffer is left untouched and no
		// phase advances.
		if (((mixer & 0x3F) |
			 ((registers[8] | registers[9] | registers[10]) & 0x1F)) == 0) return;

		// Increments above 2^24 flip bit 26 within four substeps, so the tone bit is masked off.
		te[0] = ((mixer & 0x01) != 0 && phaseIncrements[0] <= 16777216) ? (byte)1 : (byte)0;
		te[1] = ((mixer & 0x02) != 0 && phaseIncrements[1] <= 16777216) ? (byte)1 : (byte)0;
		te[2] = ((mixer & 0x04) != 0 && phaseIncrements[2] <= 16777216) ? (byte)1 : (byte)0;
		ne[0] = (byte)((mixer>>3) & 1);
		ne[1] = (byte)((mixer>>4) & 1);
		ne[2] = (byte)((mixer>>5) & 1);

		if (level0 != env && level1 != env && level2 != env) {
			// With no noise enabled, this loop skips the noise generator, so noiseCounter stays
			// put.
			if ((mixer & 0x38) == 0) {
				for (int i = 0; i < samples; i++, out += 2) {
					int val = 0;
					for (int j = 0; j < 4; j++) {
						int srf = getPhaseBits(0) & te[0];
						// (s-1) ^ (L+(s-1)) maps s=1 to +L and s=0 to -L, e.g. ±5461 for L=5461.
						srf = (srf-1) ^ (level0[0]+(srf-1));
						val += srf;
						phases[0] += phaseIncrements[0];

						int smf = getPhaseBits(1) & te[1];
						smf = (smf-1) ^ (level1[0]+(smf-1));
						val += smf;
						phases[1] += phaseIncrements[1];

						int slf = getPhaseBits(2) & te[2];
						slf = (slf-1) ^ (level2[0]+(slf-1));
						val += slf;
						phases[2] += phaseIncrements[2];
					}

					// Averages the four substeps.
					val /= 4;
					// Output is interleaved stereo and is added, not stored, so buffer needs
					// 2*samples entries.
					buffer[out+0] += val;
					buffer[out+1] += val;
				}
			}
			else {
				for (int i = 0; i < samples; i++, out += 2) {
					int val = 0;
					for (int j = 0; j < 4; j++) {
						// Bits 17 to 21 of noiseCounter pick a bit of the word, since Java masks
						// int shift counts to 5 bits; higher bits pick the word.
						int nmf = noiseTable[(noiseCounter>>22) & 2047] >> (noiseCounter>>17);
						noiseCounter += noiseRate;

						int srn = (getPhaseBits(0) & te[0]) | (nmf & ne[0]);
						srn = (srn-1) ^ (level0[0]+(srn-1));
						val += srn;
						phases[0] += phaseIncrements[0];

						int smn = (getPhaseBits(1) & te[1]) | (nmf & ne[1]);
						smn = (smn-1) ^ (level1[0]+(smn-1));
						val += smn;
						phases[1] += phaseIncrements[1];

						int sln = (getPhaseBits(2) & te[2]) | (nmf & ne[2]);
						sln = (sln-1) ^ (level2[0]+(sln-1));
						val += sln;
						phases[2] += phaseIncrements[2];
					}

					val /= 4;
					buffer[out+0] += val;
					buffer[out+1] += val;
				}
			}

			// advance the envelope position for the whole block without sampling it
			wavePos = (wavePos >> 8) + (waveRate >> 6) * samples;
			// At 1/256 scale, four substeps of waveRate per sample become waveRate>>6, and 4194304
			// equals the 64-step end at full scale.
			if (wavePos >= 4194304) {
				if ((registers[13] & 0xB) != 0xA)
					wavePos |= 0x200000;
				wavePos &= 0x3FFFFF;
			}
			wavePos <<= 8;
		}
		else {
			for (int i = 0; i < samples; i++, out += 2) {
				int val = 0;
				for (int j = 0; j < 4; j++) {
					int nmf = noiseTable[(noiseCounter>>22) & 2047] >> (noiseCounter>>17);
					noiseCounter += noiseRate;

					// wavePos>>24 is the step, 0 to 63.
					env[0] = waveform[wavePos >> 24];
					wavePos += waveRate;
					// On passing step 64, shapes other than those with (reg13 & 0xB) == 0xA are
					// forced into steps 32 to 63, so they loop or hold their second segment; the
					// rest restart at step 0.
					if (wavePos >= (1024 << 20)) {
						if ((registers[13] & 0xB) != 0xA)
							wavePos |= 512 << 20;
						wavePos &= ((1024 << 20) - 1);
					}
					int srw = (getPhaseBits(0) & te[0]) | (nmf & ne[0]);
					srw = (srw-1) ^ (level0[0]+(srw-1));
					val += srw;
					phases[0] += phaseIncrements[0];

					int smw = (getPhaseBits(1) & te[1]) | (nmf & ne[1]);
					smw = (smw-1) ^ (level1[0]+(smw-1));
					val += smw;
					phases[1] += phaseIncrements[1];

					int slw = (getPhaseBits(2) & te[2]) | (nmf & ne[2]);
					slw = (slw-1) ^ (level2[0]+(slw-1));
					val += slw;
					phases[2] += phaseIncrements[2];
				}

				val /= 4;
				buffer[out+0] += val;
				buffer[out+1] += val;
			}
		}
	}

	final void buildTables() {
		// Entry 31 is 65536/12, about 5461; each lower entry divides by 2^(1/4), so entry 30 is
		// 4592.
		double vol = (65536.0/12.0) * Math.pow(10, (0.0) / 20);
		double gain = 1.189207115;
		for (int i = 31; i >= 2; i--) {
			expTable[i] = (int)vol;
			vol /= gain;
		}
		expTable[1] = expTable[0] = 0;

		// each envelope shape is made of two 32-step segments
		for (int w = 0; w < 32; w++) {
			// Segment w fills half w%2 of shape w/2; e.g. shape 0 falls from expTable[31] to
			// expTable[0], then stays at expTable[0].
			int[] wave = waveTables[w / 2];
			byte vol2 = startValues[segmentTypes[w]];
			for (int i = 0; i < 32; i++) {
				wave[(w % 2) * 32 + i] = expTable[vol2];
				vol2 += stepValues[segmentTypes[w]];
			}
		}
		// Complementing twice leaves mixerControl unchanged but refreshes the fixed levels from
		// the new expTable.
		setMixerControl(~mixerControl);
	}

	final void setMixerControl(int control) {
		mixerControl = ~control;
		for (int i = 0; i < 3; i++)
			levels[i][0] = (mixerControl & (1 << i)) != 0 ? expTable[(registers[8+i] & 0xF) * 2 + 1] : 0;
	}

}
