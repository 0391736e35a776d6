/*
 * Implements SBB at 8 and 16 bits: dest minus src minus getCarry, with bit-4 borrow and
 * signed-overflow detection passed to ArithFlags. The byte wrappers decode or fetch their operands
 * and store into the destination operand.
 */
package cpu.ops;

import emu.cpu.Cpu;
import emu.cpu.CpuException;

public final class SubBorrow {
    // ---- SBB r/m8, r8 ----
    public static void sbbRmReg(Cpu cpu) throws CpuException {
        cpu.decodeModRm();
        final byte result = sbb(cpu, cpu.modRm.rm.getByte(), cpu.modRm.reg.getByte());
        cpu.modRm.rm.setByte(result);
    }

    public static byte sbb(Cpu cpu, byte dest, byte src) {
        // Unsigned operands make a borrow show up as a negative int. For example, 0 - 0 - 1 = -1,
        // which becomes 0xFF as a byte.
        final int result = (dest & 0xFF) - (src & 0xFF) - cpu.flags.getCarry();
        // The XOR form gives the borrow into bit 4, just as it gives the carry for addition.
        final int auxCarry = (dest ^ src ^ result) & 16;
        // Overflow occurs when the operands' signs differ and the result's sign differs from
        // dest's. For example, 0x80 - 0x01 = 0x7F gives 0x81, which is negative, so 2048 is added.
        ArithFlags.setFlagsShort(cpu, (short) result,
                (byte) ((dest ^ src) & (dest ^ result)) < 0 ? auxCarry | 2048 : auxCarry);
        return (byte) result;
    }

    public static short sbb(Cpu cpu, short dest, short src) {
        final int result = (0xFFFF & dest) - (0xFFFF & src) - cpu.flags.getCarry();
        final int auxCarry = (dest ^ src ^ result) & 16;
        ArithFlags.setFlagsInt(cpu, result,
                (short) ((dest ^ src) & (dest ^ result)) < 0 ? auxCarry | 2048 : auxCarry);
        return (short) result;
    }

    // ---- SBB r8, r/m8 ----
    public static void sbbRegRm(Cpu cpu) throws CpuException {
        cpu.decodeModRm();
        final byte result = sbb(cpu, cpu.modRm.reg.getByte(), cpu.modRm.rm.getByte());
        cpu.modRm.reg.setByte(result);
    }

    // ---- SBB AL, imm8 ----
    public static void sbbAccImm(Cpu cpu) throws CpuException {
        final byte result = sbb(cpu, cpu.regs[0].getByte(), cpu.fetchImm8());
        cpu.regs[0].setByte(result);
    }
}
