/*
 * Implements XOR at 8, 16 and 32 bits. Each overload passes only the result to
 * ResultFlags.setResultFlags, with no carry or overflow computed here. The byte wrappers decode
 * the ModR/M operands or fetch an immediate, then store into the destination operand.
 */
package cpu.ops;

import emu.cpu.Cpu;
import emu.cpu.CpuException;

public final class Xor {
    // ---- XOR r/m8, r8 ----
    public static void xorRmReg(Cpu cpu) throws CpuException {
        // decodeModRm must run before modRm.rm or modRm.reg are read.
        cpu.decodeModRm();
        final byte result = xor(cpu, cpu.modRm.rm.getByte(), cpu.modRm.reg.getByte());
        cpu.modRm.rm.setByte(result);
    }

    public static byte xor(Cpu cpu, byte dest, byte src) {
        // When both operands hold the same value the result is 0, for example when reg and rm name
        // the same register.
        final byte result = (byte) (dest ^ src);
        ResultFlags.setResultFlags(cpu, result);
        return result;
    }

    public static int xor(Cpu cpu, int dest, int src) {
        final int result = dest ^ src;
        ResultFlags.setResultFlags(cpu, result);
        return result;
    }

    public static short xor(Cpu cpu, short dest, short src) {
        final short result = (short) (dest ^ src);
        ResultFlags.setResultFlags(cpu, result);
        return result;
    }

    // ---- XOR r8, r/m8 ----
    public static void xorRegRm(Cpu cpu) throws CpuException {
        cpu.decodeModRm();
        final byte result = xor(cpu, cpu.modRm.reg.getByte(), cpu.modRm.rm.getByte());
        cpu.modRm.reg.setByte(result);
    }

    // ---- XOR AL, imm8 ----
    public static void xorAccImm(Cpu cpu) throws CpuException {
        // The immediate is fetched from the instruction stream after the accumulator byte is read.
        final byte result = xor(cpu, cpu.regs[0].getByte(), cpu.fetchImm8());
        cpu.regs[0].setByte(result);
    }
}
