/*
 * Derives flag bits from a result computed in a wider type, ORs them into the caller's miscFlags
 * and applies them through setArithFlags under one shared mask. setFlagsInt works at 16 bits,
 * setFlagsLong at 32 bits and setFlagsShort at 8 bits.
 */
package cpu.ops;

import emu.cpu.Cpu;

public final class ArithFlags {
	private static int flagMask = 2261;

	public static void setFlagsInt(Cpu cpu, int result, int miscFlags) {
		// For example, 0xffff+1=0x10000: bit 16 adds 0x01, and because the low word is zero 0x40
		// is added too.
		if ((result & 0x10000) != 0) miscFlags |= 1;
		miscFlags |= Cpu.PARITY_FLAGS[result & 0xff];
		if ((result & 0x8000) != 0) miscFlags |= 0x80;
		else if ((result & 0xffff) == 0) miscFlags |= 0x40;
		cpu.flags.setArithFlags(miscFlags, flagMask);
	}

	public static void setFlagsLong(Cpu cpu, long result, int miscFlags) {
		if ((result & 0x100000000L) != 0) miscFlags |= 1;
		miscFlags |= Cpu.PARITY_FLAGS[(int)result & 0xff];
		if ((result & 0x80000000L) != 0) miscFlags |= 0x80;
		else if ((result & 0xffffffffL) == 0) miscFlags |= 0x40;
		cpu.flags.setArithFlags(miscFlags, flagMask);
	}

	public static void setFlagsShort(Cpu cpu, short result, int miscFlags) {
		if ((result & 0x100) != 0) miscFlags |= 1;
		miscFlags |= Cpu.PARITY_FLAGS[result & 0xff];
		if ((result & 0x80) != 0) miscFlags |= 0x80;
		else if ((result & 0xff) == 0) miscFlags |= 0x40;
		cpu.flags.setArithFlags(miscFlags, flagMask);
	}
}
