/*
 * Implements OR at 8, 16 and 32 bits. Java's static operand types choose the overload. Each
 * overload passes only the result to ResultFlags.setResultFlags, with no carry or overflow bits
 * computed here. The byte wrappers decode the ModR/M operands or fetch an immediate, then store
 * into the destination operand.
 */
package cpu.ops;

import emu.cpu.Cpu;
import emu.cpu.CpuException;

public final class Or {
    // ---- OR r/m8, r8 ----
    public static void orRmReg(Cpu cpu) throws CpuException {
        // decodeModRm must precede any use of modRm.rm or modRm.reg.
        cpu.decodeModRm();
        final byte result = or(cpu, cpu.modRm.rm.getByte(), cpu.modRm.reg.getByte());
        cpu.modRm.rm.setByte(result);
    }

    public static byte or(Cpu cpu, byte dest, byte src) {
        // OR cannot carry, so the result fits the width and needs no masking.
        final byte result = (byte) (dest | src);
        ResultFlags.setResultFlags(cpu, result);
        return result;
    }

    public static int or(Cpu cpu, int dest, int src) {
        final int result = dest | src;
        ResultFlags.setResultFlags(cpu, result);
        return result;
    }

    public static short or(Cpu cpu, short dest, short src) {
        final short result = (short) (dest | src);
        ResultFlags.setResultFlags(cpu, result);
        return result;
    }

    // ---- OR r8, r/m8 ----
    public static void orRegRm(Cpu cpu) throws CpuException {
        cpu.decodeModRm();
        final byte result = or(cpu, cpu.modRm.reg.getByte(), cpu.modRm.rm.getByte());
        cpu.modRm.reg.setByte(result);
    }

    // ---- OR AL, imm8 ----
    public static void orAccImm(Cpu cpu) throws CpuException {
        final byte result = or(cpu, cpu.regs[0].getByte(), cpu.fetchImm8());
        cpu.regs[0].setByte(result);
    }
}
