package cpu.ops;

import emu.cpu.Cpu;

/** Generic increments for registers. */
public final class Increment {
	/** Increments a dword value and updates the flags.
	 *
	 * @param cpu CPU state
	 * @param value value to increment
	 * @return incremented value
	 */
	public static int incrementDword(Cpu cpu, int value) {
		// Signed overflow happens only when 0x7fffffff wraps to 0x80000000, which is what the flag
		// argument tests.
		int result = value + 1;
		FlagsFromValue.setIncrementFlags(cpu, result, result == 0x80000000);
		return result;
	}

	public static short incrementShort(Cpu cpu, short value) {
		short result = (short) (value + 1);
		// 32767 + 1 wraps to -32768, the only 16-bit overflow case.
		FlagsFromValue.setIncrementFlags(cpu, result, result == -32768);
		return result;
	}

	public static void incrementWordRegister(int index, Cpu cpu) {
		short result = Increment.incrementShort(cpu, cpu.gpr[index].readWord());
		cpu.gpr[index].write(result);
	}

	public static void incrementDwordRegister(int index, Cpu cpu) {
		int result = Increment.incrementDword(cpu, cpu.gpr[index].readDword());
		cpu.gpr[index].write(result);
	}
}
