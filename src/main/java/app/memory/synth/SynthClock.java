package app.memory.synth;

import audio.synth.SoundChip2;

/**
 * The sound board's FM chip as SoundCore sees it: registers 0x00-0xFF and, in the extension,
 * 0x100-0x1FF, the status flags, the timers driven by elapsed microseconds, and samples rendered
 * at 44100 Hz from the FM core and its tone (SSG) part.
 */
public final class SynthClock {

	/**
	 * The chip's master clock in Hz.
	 */
	private static final int CLOCK = 7987200;

	private final SoundChip2 core = new SoundChip2();

	public SynthClock() {
		core.startPlayback(CLOCK, 44100, false);
	}

	/**
	 * Resets the chip; true once it is ready.
	 */
	public boolean isReady() {
		return core.init();
	}

	/**
	 * The tone part's registers 0x00-0x0F read back; the others read 0.
	 */
	public int readRegister(int reg) {
		return reg < 16 ? core.ssg.getRegister(reg) : 0;
	}

	/**
	 * Registers 0x100-0x110 control the PCM part; the others go to the FM core.
	 */
	public void writeRegister(int reg, int value) {
		if (reg >= 0x100 && reg <= 0x110)
			core.writeControl(reg - 0x100, value);
		else
			core.writeRegister(reg, value);
	}

	/**
	 * Bit 0 is set when timer A has run out, bit 1 when timer B has, each while register 0x27
	 * enables its flag (bits 2 and 3); bits 4 and 5 there clear them.
	 */
	public int getState() {
		return core.getState();
	}

	/**
	 * The timer flags with the PCM flags in bits 2-4.
	 */
	public int getExtendedState() {
		return core.statusFlags;
	}

	/**
	 * Adds frames of interleaved left and right samples to buffer.
	 */
	public void render(int[] buffer, int frames) {
		core.fillBuffer(buffer, frames);
		core.ssg.render(buffer, frames);
	}

	/**
	 * Runs the timers on by micros; true when one of them ran out.
	 */
	public boolean step(int micros) {
		return core.tick(micros);
	}

}
