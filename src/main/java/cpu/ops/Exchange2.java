package cpu.ops;

import emu.cpu.Cpu;
import emu.cpu.CpuException;

public final class Exchange2 {
	/**
	 * Passes rm and then reg (CMP r/m8, r8) to subtract8; neither operand is written back.
	 */
	public static void compareRmReg(Cpu cpu) throws CpuException {
		cpu.decodeModRm();
		SubtractOps.subtract8(cpu, cpu.modrm.rm.readByte(), cpu.modrm.reg.read());
	}

	public static void compareRegRm(Cpu cpu) throws CpuException {
		cpu.decodeModRm();
		SubtractOps.subtract8(cpu, cpu.modrm.reg.read(), cpu.modrm.rm.readByte());
	}

	/**
	 * Uses the byte read from the AX register and an 8-bit immediate; nothing is stored.
	 */
	public static void compareAccImm(Cpu cpu) throws CpuException {
		SubtractOps.subtract8(cpu, cpu.gpr[Cpu.reg_ax].read(), cpu.readImm8());
	}
}
