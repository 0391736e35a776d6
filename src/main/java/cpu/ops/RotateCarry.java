/*
 * Implements string loads. Each step reads from the unsigned 16-bit address in regs[6] into
 * regs[0], then moves regs[6] by the operand size, backward when the direction flag is set. No
 * flags change.
 */
package cpu.ops;

import emu.cpu.Cpu;
import emu.cpu.CpuException;
import emu.cpu.ExceptionPool;

public final class RotateCarry {
    public static void loadStringWord(Cpu cpu) throws CpuException {
        // The unsigned word keeps the address within 0-0xFFFF.
        cpu.regs[0].setWord(cpu.readWord(0x07, cpu.regs[6].getUnsignedWord()));
        if (cpu.flags.isDirection()) cpu.regs[6].subtract(2); else cpu.regs[6].add(2);
    }

    public static void loadStringDword(Cpu cpu) throws CpuException {
        // Same as loadStringWord at 32-bit width, so regs[6] moves by 4.
        cpu.regs[0].setDword(cpu.readDword(0x07, cpu.regs[6].getUnsignedWord()));
        if (cpu.flags.isDirection()) cpu.regs[6].subtract(4); else cpu.regs[6].add(4);
    }

    // With a repeat prefix, steps until regs[1] reaches zero.
    public static void repeatLoadStringByte(Cpu cpu) throws CpuException {
        if (cpu.repeating) {
            // 32-bit addressing throws code -1 before anything moves.
            if (cpu.addressSize32) throw ExceptionPool.obtain(-1, 0);
            // No flag test is made, so only the count ends the loop, and only the last byte loaded
            // remains in regs[0].
            while (cpu.regs[1].getUnsignedWord() != 0) {
                loadStringByte(cpu);
                cpu.regs[1].decrement();
                cpu.advanceCycles(1);
            }
        } else {
            if (cpu.addressSize32) throw ExceptionPool.obtain(-1, 0);
            loadStringByte(cpu);
        }
    }

    private static void loadStringByte(Cpu cpu) throws CpuException {
        cpu.regs[0].setByte(cpu.readByte(0x07, cpu.regs[6].getUnsignedWord()));
        if (cpu.flags.isDirection()) cpu.regs[6].decrement();
        else cpu.regs[6].increment();
    }
}
