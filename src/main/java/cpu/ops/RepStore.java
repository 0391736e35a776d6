/*
 * Implements string scans. Each step subtracts the memory value at regs[7] from the accumulator
 * through SubtractOps, then moves regs[7] by the operand size, backward when the direction flag is
 * set. The byte form alone supports repetition.
 */
package cpu.ops;

import emu.cpu.Cpu;
import emu.cpu.CpuException;
import emu.cpu.ExceptionPool;

public final class RepStore {
    public static void scanStringWord(Cpu cpu) throws CpuException {
        SubtractOps.subtract16(cpu, cpu.regs[0].getWord(), cpu.readWord(0, cpu.regs[7].getUnsignedWord()));
        if (cpu.flags.isDirection()) cpu.regs[7].subtract(2); else cpu.regs[7].add(2);
    }

    public static void scanStringDword(Cpu cpu) throws CpuException {
        SubtractOps.subtract32(cpu, cpu.regs[0].getDword(), cpu.readDword(0, cpu.regs[7].getUnsignedWord()));
        if (cpu.flags.isDirection()) cpu.regs[7].subtract(4); else cpu.regs[7].add(4);
    }

    public static void repeatScanStringByte(Cpu cpu) throws CpuException {
        if (cpu.repeating) {
            // 32-bit addressing is rejected with code -1 in both paths.
            if (cpu.addressSize32) throw ExceptionPool.obtain(-1, 0);
            // A count of 0 in regs[1] scans nothing and leaves the flags untouched.
            while (cpu.regs[1].getUnsignedWord() != 0) {
                scanStringByte(cpu);
                cpu.regs[1].decrement();
                // The count is decremented before this test, so a match on the first byte of a
                // 5-byte run leaves regs[1] at 4. The loop exits without advancing cycles.
                if (cpu.repeatUntilZero != cpu.flags.isZero()) break;
                cpu.advanceCycles(1);
            }
        } else {
            if (cpu.addressSize32) throw ExceptionPool.obtain(-1, 0);
            scanStringByte(cpu);
        }
    }

    private static void scanStringByte(Cpu cpu) throws CpuException {
        SubtractOps.subtract8(cpu, cpu.regs[0].getByte(), cpu.readByte(0, cpu.regs[7].getUnsignedWord()));
        if (cpu.flags.isDirection()) cpu.regs[7].decrement();
        else cpu.regs[7].increment();
    }
}
