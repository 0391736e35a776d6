/*
 * Bitwise AND for byte, word and dword operands. Each width helper ANDs the two values, sets the
 * result flags through ResultFlags.setResultFlags and returns the value. The byte instruction
 * handlers decode ModR/M or fetch an 8-bit immediate, call andByte, then store the result into the
 * first operand.
 */
package cpu.ops;

import emu.cpu.Cpu;
import emu.cpu.CpuException;

/** AND instructions - generic helpers */
public final class AndOps {
	public static byte andByte(Cpu cpu, byte a, byte b) {
		byte result = (byte) (a & b);
		ResultFlags.setResultFlags(cpu, result);
		return result;
	}

	public static int andInt(Cpu cpu, int a, int b) {
		int result = a & b;
		ResultFlags.setResultFlags(cpu, result);
		return result;
	}

	public static short andShort(Cpu cpu, short a, short b) {
		short result = (short) (a & b);
		ResultFlags.setResultFlags(cpu, result);
		return result;
	}

	public static void andRegisterRm(Cpu cpu) throws CpuException {
		cpu.decodeModRm();
		// Reg is both the first operand and the destination here; andRmRegister swaps the roles so
		// rm receives the result.
		byte result = andByte(cpu, cpu.modrm.reg.read(), cpu.modrm.rm.readByte());
		cpu.modrm.reg.write(result);
	}

	public static void andRmRegister(Cpu cpu) throws CpuException {
		cpu.decodeModRm();
		byte result = andByte(cpu, cpu.modrm.rm.readByte(), cpu.modrm.reg.read());
		cpu.modrm.rm.write(result);
	}

	public static void andAccumulatorByte(Cpu cpu) throws CpuException {
		byte result = andByte(cpu, cpu.gpr[Cpu.reg_ax].read(), cpu.readImm8());
		cpu.gpr[Cpu.reg_ax].write(result);
	}
}
