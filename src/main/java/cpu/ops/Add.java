/*
 * Implements ADD at 8, 16 and 32 bits. Each add overload sums the unsigned operands and hands the
 * wide sum to an ArithFlags setter, together with the bit-4 carry and, when signed overflow
 * occurs, bit 2048. The byte wrappers call decodeModRm or fetch an immediate first, then write the
 * sum back to the destination.
 */
package cpu.ops;

import emu.cpu.Cpu;
import emu.cpu.CpuException;

public final class Add {
    // ---- ADD r/m8, r8 ----
    public static void addRmReg(Cpu cpu) throws CpuException {
        cpu.decodeModRm();
        final byte result = add(cpu, cpu.modRm.rm.getByte(), cpu.modRm.reg.getByte());
        cpu.modRm.rm.setByte(result);
    }

    public static byte add(Cpu cpu, byte dest, byte src) {
        // Unsigned masking keeps the carry out in bit 8, e.g. 0xFF + 0x01 = 0x100.
        final int result = (dest & 0xFF) + (src & 0xFF);
        // Bit 4 of dest^src^result is the carry into bit 4, e.g. 0x0F + 0x01 gives 0x1E, and 0x1E
        // & 16 = 16.
        final int auxCarry = (dest ^ src ^ result) & 16;
        // Overflow means both operands' signs differ from the result's sign, e.g. for 0x7F + 0x01
        // both terms have bit 7 set, so 2048 is added.
        ArithFlags.setFlagsShort(cpu, (short) result,
                (byte) ((dest ^ result) & (src ^ result)) < 0 ? auxCarry | 2048 : auxCarry);
        return (byte) result;
    }

    public static int add(Cpu cpu, int dest, int src) {
        // Long arithmetic keeps the carry out of bit 31.
        final long result = (0xFFFFFFFFL & dest) + (0xFFFFFFFFL & src);
        final int auxCarry = (dest ^ src ^ (int) result) & 16;
        ArithFlags.setFlagsLong(cpu, result,
                (((int) result ^ dest) & ((int) result ^ src)) < 0 ? auxCarry | 2048 : auxCarry);
        return (int) result;
    }

    public static short add(Cpu cpu, short dest, short src) {
        final int result = (0xFFFF & dest) + (0xFFFF & src);
        final int auxCarry = (dest ^ src ^ result) & 16;
        ArithFlags.setFlagsInt(cpu, result,
                (short) ((dest ^ result) & (src ^ result)) < 0 ? auxCarry | 2048 : auxCarry);
        return (short) result;
    }

    // ---- ADD r8, r/m8 ----
    public static void addRegRm(Cpu cpu) throws CpuException {
        cpu.decodeModRm();
        final byte result = add(cpu, cpu.modRm.reg.getByte(), cpu.modRm.rm.getByte());
        cpu.modRm.reg.setByte(result);
    }

    // ---- ADD AL, imm8 ----
    public static void addAccImm(Cpu cpu) throws CpuException {
        final byte result = add(cpu, cpu.regs[0].getByte(), cpu.fetchImm8());
        cpu.regs[0].setByte(result);
    }
}
