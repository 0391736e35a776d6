package cpu.ops;

import emu.cpu.Cpu;
import emu.cpu.CpuException;
import emu.cpu.ExceptionPool;

/**
 * Implementations for the x86 string compare operations (CMPS).
 */
public final class StringOps {

    /** CMPSW: compares the words at the source and destination indices. */
    public static void compareStringWord(Cpu cpu) throws CpuException {
        // The word from segment slot 7 at register 6 minus the word from slot 0 at register 7;
        // only the flags are kept.
        SubtractOps.subtract16(cpu, cpu.readWord(7, cpu.regs[6].getUnsignedWord()),
                               cpu.readWord(0, cpu.regs[7].getUnsignedWord()));
        if (cpu.flags.isForward()) {
            cpu.regs[6].add(2);
            cpu.regs[7].add(2);
        } else {
            cpu.regs[6].subtract(2);
            cpu.regs[7].subtract(2);
        }
    }

    /** CMPSB, repeated by register 1 while a REP prefix is active. */
    public static void repeatCompareStringByte(Cpu cpu) throws CpuException {
        if (cpu.repeating) {
            // Repeated compares need 16-bit addressing; with addressSize32 set, exception -1 is
            // thrown.
            if (cpu.addressSize32)
                throw ExceptionPool.obtain(-1,0);
            // The count is tested before each compare, so a zero count compares nothing.
            while (cpu.regs[1].getUnsignedWord() != 0) {
                compareStringByte(cpu);
                cpu.regs[1].decrement();
                // The loop stops on the first element whose ZF differs from repeatUntilZero; the
                // count has already been updated for that element, and no tick is taken on this
                // exit.
                if (cpu.repeatUntilZero
                    != cpu.flags.isZero())
                    return;
                cpu.tick(1);
            }
        } else {
            if (cpu.addressSize32)
                throw ExceptionPool.obtain(-1,0);
            compareStringByte(cpu);
        }
    }

    private static void compareStringByte(Cpu cpu) throws CpuException {
        SubtractOps.subtract8(cpu, cpu.readMem(7, cpu.regs[6].getUnsignedWord()),
                          cpu.readMem(0, cpu.regs[7].getUnsignedWord()));
        if (cpu.flags.isForward()) {
            cpu.regs[6].step();
            cpu.regs[7].step();
        } else {
            cpu.regs[6].decrement();
            cpu.regs[7].decrement();
        }
    }
}
