/*
 * Implements DEC on 16- and 32-bit registers with wraparound, passing the result and an overflow
 * flag to IncDecFlags.
 */
package cpu.ops;

import emu.cpu.Cpu;

public final class Decrement {
    public static short decrementWord(Cpu cpu, short value) {
        // Only 0x8000 - 1, which wraps to 0x7FFF, overflows.
        final short result = (short) (value - 1);
        IncDecFlags.setIncDecFlags(cpu, result, result == 0x7FFF);
        return result;
    }

    // DEC reg16
    public static void decrementReg16(int idx, Cpu cpu) {
        final short result = decrementWord(cpu, cpu.regs[idx].getWord());
        cpu.regs[idx].setWord(result);
    }

    // DEC reg32
    public static void decrementReg32(int idx, Cpu cpu) {
        // Integer.MIN_VALUE - 1 wraps to MAX_VALUE, the only overflowing case.
        final int result = cpu.regs[idx].getDword() - 1;
        IncDecFlags.setIncDecFlags(cpu, result, result == Integer.MAX_VALUE);
        cpu.regs[idx].setDword(result);
    }
}
