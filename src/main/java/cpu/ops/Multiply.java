/*
 * Multiplies two shorts into an int, setting both bits of 2049 only when the product overflows
 * signed 16 bits.
 */
package cpu.ops;

import emu.cpu.Cpu;

/** Multiplication instructions */
public final class Multiply {
	public static int multiplyShort(Cpu cpu, short a, short b) {
		int result = a * b;
		if ((result & ~0xffff) != (~0xffff & (short) result)) {
			cpu.flags.setArithFlags(2049, 2049);
		} else {
			cpu.flags.setArithFlags(0, 2049);
		}
		return result;
	}
}
