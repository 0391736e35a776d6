/*
 * Implements ADC at 8 and 16 bits in the same way as ADD, but adds the value of getCarry as a
 * third operand. The byte wrappers decode or fetch their operands, call adc and store the result
 * into the destination operand.
 */
package cpu.ops;

import emu.cpu.Cpu;
import emu.cpu.CpuException;

public final class AddCarry {
    // ---- ADC r/m8, r8 ----
    public static void adcRmReg(Cpu cpu) throws CpuException {
        cpu.decodeModRm();
        final byte result = adc(cpu, cpu.modRm.rm.getByte(), cpu.modRm.reg.getByte());
        cpu.modRm.rm.setByte(result);
    }

    public static byte adc(Cpu cpu, byte dest, byte src) {
        // The incoming carry joins the sum, e.g. 0xFF + 0x00 + 1 = 0x100, giving a byte result of
        // 0 with bit 8 set.
        final int result = (dest & 0xFF) + (src & 0xFF) + cpu.flags.getCarry();
        // The XOR formula still holds with a carry-in, since dest^src^sum gives the carry into
        // each bit position.
        final int auxCarry = (dest ^ src ^ result) & 16;
        ArithFlags.setFlagsShort(cpu, (short) result,
                (byte) ((dest ^ result) & (src ^ result)) < 0 ? auxCarry | 2048 : auxCarry);
        return (byte) result;
    }

    public static short adc(Cpu cpu, short dest, short src) {
        final int result = (0xFFFF & dest) + (0xFFFF & src) + cpu.flags.getCarry();
        final int auxCarry = (dest ^ src ^ result) & 16;
        ArithFlags.setFlagsInt(cpu, result,
                (short) ((dest ^ result) & (src ^ result)) < 0 ? auxCarry | 2048 : auxCarry);
        return (short) result;
    }

    // ---- ADC r8, r/m8 ----
    public static void adcRegRm(Cpu cpu) throws CpuException {
        cpu.decodeModRm();
        final byte result = adc(cpu, cpu.modRm.reg.getByte(), cpu.modRm.rm.getByte());
        cpu.modRm.reg.setByte(result);
    }

    // ---- ADC AL, imm8 ----
    public static void adcAccImm(Cpu cpu) throws CpuException {
        final byte result = adc(cpu, cpu.regs[0].getByte(), cpu.fetchImm8());
        cpu.regs[0].setByte(result);
    }
}
