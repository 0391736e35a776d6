/*
 * Runs two countdown timers, A and B, in fixed point scaled by clockScale, and leaves status-flag
 * handling to subclasses through setBits and clearBits. setClockRate should come before the period
 * setters, since each period is multiplied by the current clockScale. tick drains the running
 * timers, reloads them on expiry and reports whether either expired.
 */
package audio.synth;

public abstract class Timer {
	protected byte controlFlags;

	private int periodA;
	private int timerA;

	private int periodB;
	private int timerB;

	private int clockScale;

	private final byte[] registers = new byte[2];

	void resetTimers() {
		timerA = 0;
		timerB = 0;
	}

	protected abstract void setBits(int bits);

	final void setTimerA(int reg, int value) {
		registers[reg & 1] = (byte)value;
		// The 10-bit count is reg0 shifted up two bits plus reg1's low two bits; the mask drops
		// byte sign-extension. E.g. count 1023 gives one clockScale.
		periodA = (1024 - (((registers[0] << 2) & 1020) | (registers[1] & 3))) * clockScale;
	}

	protected abstract void clearBits(int bits);

	final void setTimerControl(int control) {
		// A running timer is reloaded only when its enable bit changes, so rewriting the same bits
		// leaves it counting; bits 4 and 5 clear flags 1 and 2.
		int delta = controlFlags ^ control;
		controlFlags = (byte)control;
		if ((control & 16) != 0)
			clearBits(1);
		if ((control & 32) != 0)
			clearBits(2);
		if ((delta & 1) != 0)
			timerA = (control & 1) != 0 ? periodA : 0;
		if ((delta & 2) != 0)
			timerB = (control & 2) != 0 ? periodB : 0;
	}

	final void setTimerB(int data) {
		periodB = (256 - (data & 255)) * clockScale;
	}

	public final boolean tick(int micros) {
		boolean timerExpired = false;
 		if (timerA != 0) {
			// A drains micros << 16 and B drains micros << 12, so B runs 16 times slower per
			// cycle. Expiry is always returned; the callback fires only if bit 2 or 3 is set.
			timerA -= micros << 16;
			if (timerA <= 0) {
				// Several expiries within one tick collapse into a single reload and report.
				while (timerA <= 0)
					timerA += periodA;
				if ((controlFlags & 4) != 0)
					setBits(1);
				timerExpired = true;
			}
		}
		if (timerB != 0) {
			timerB -= micros << 12;
			if (timerB <= 0) {
				while (timerB <= 0)
					timerB += periodB;
				if ((controlFlags & 8) != 0)
					setBits(2);
				timerExpired = true;
			}
		}
		return timerExpired;
	}

	final void setClockRate(int rate) {
		// E.g. rate 4000000 gives 16384.
		clockScale = (int)(65536e6 / rate);
	}

}
