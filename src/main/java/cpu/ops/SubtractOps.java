/*
 * Subtracts at 8, 16 and 32 bits. Each computes the AF and OF bits itself and passes the unmasked
 * difference, together with those bits, to an ArithFlags setter. The SUB handlers decode ModRM
 * first and store the result back into the left operand's place.
 */
package cpu.ops;

import emu.cpu.Cpu;
import emu.cpu.CpuException;

/**
 * Implementations for the byte/short/dword arithmetic subtract
 * ops, shared by CMP as well.
 */
public final class SubtractOps {

    /** Subtracts two bytes and sets the flags. */
    public static byte subtract8(Cpu cpu, byte left, byte right) {
        int res = (left & 0xff) - (right & 0xff);
        // AF is set when bit 4 of left ^ right ^ res is set, which marks a borrow out of the low
        // nibble. Example: 0x10 - 0x01 = 0x0F sets it.
        int x = (left ^ right ^ res) & 0x10;
        // The sign test is true when the operands differ in sign and the result's sign differs
        // from left's, which means signed overflow, and it sets 0x800. Example: -128 - 1 = 127
        // sets it.
        boolean carry = ((byte) ((left ^ right) & (left ^ res)) < 0);
        if (carry) x |= 0x800;
        ArithFlags.setFlagsShort(cpu, (short) res, x);
        return (byte) res;
    }

    public static int subtract32(Cpu cpu, int left, int right) {
        // The difference is taken on zero-extended longs, so a borrow shows in the upper bits.
        // Example: 0 - 1 gives -1L, while the returned int is 0xFFFFFFFF.
        long x = (left & 0xffffffffL) - (right & 0xffffffffL);
        int f = (left ^ right ^ (int) x) & 0x10;
        boolean carry = ((left ^ right) & ((int) x ^ left)) < 0;
        if (carry) f |= 0x800;
        ArithFlags.setFlagsLong(cpu, x, f);
        return (int) x;
    }

    public static short subtract16(Cpu cpu, short left, short right) {
        int x = (left & 0xffff) - (0xffff & right);
        int f = (left ^ right ^ x) & 0x10;
        boolean carry = ((short) ((left ^ right) & (left ^ x)) < 0);
        if (carry) f |= 0x800;
        ArithFlags.setFlagsInt(cpu, x, f);
        return (short) x;
    }

    /** SUB r/m8,r8. */
    public static void subRmReg(Cpu cpu) throws CpuException {
        cpu.decodeModRm();
        byte result = subtract8(cpu, cpu.modrm.rm.getByte(),
                                cpu.modrm.reg.getByte());
        cpu.modrm.rm.setByte(result);
    }

    /** SUB r8,r/m8. */
    public static void subRegRm(Cpu cpu) throws CpuException {
        cpu.decodeModRm();
        byte result = subtract8(cpu, cpu.modrm.reg.getByte(),
                                cpu.modrm.rm.getByte());
        cpu.modrm.reg.setByte(result);
    }

    /** SUB AL,imm8. */
    public static void subAccImm(Cpu cpu) throws CpuException {
        byte result = subtract8(cpu, cpu.regs[0].getByte(),
                                cpu.readImm8());
        cpu.regs[0].setByte(result);
    }
}
