package cpu.ops;

import emu.cpu.Cpu;
import emu.cpu.CpuException;
import emu.cpu.ExceptionPool;

/**
 * Implementations for STOS string stores from AL/AX/EAX.
 */
public final class ScanOps {

    /** STOSW. */
    public static void storeStringWord(Cpu cpu) throws CpuException {
        // The store goes through segment slot 0 and uses only the low 16 bits of register 7.
        cpu.writeWord(0, cpu.regs[7].getUnsignedWord(),
                     cpu.regs[0].getWord());
        if (cpu.flags.isForward())
            cpu.regs[7].add(2);
        else
            cpu.regs[7].subtract(2);
    }

    /** STOSD. */
    public static void storeStringDword(Cpu cpu) throws CpuException {
        cpu.writeDword(0, cpu.regs[7].getUnsignedWord(),
                     cpu.regs[0].getDword());
        if (cpu.flags.isForward())
            cpu.regs[7].add(4);
        else
            cpu.regs[7].subtract(4);
    }

    /** STOSD with a 32-bit destination index. */
    public static void storeStringDword32(Cpu cpu) throws CpuException {
        // The full 32-bit register 7 addresses the store, and addDword or subValue updates
        // the whole register.
        cpu.writeDword(0, cpu.regs[7].getDword(),
                     cpu.regs[0].getDword());
        if (cpu.flags.isForward())
            cpu.regs[7].addDword(4);
        else
            cpu.regs[7].subValue(4);
    }

    /** STOSB, repeated by register 1 while a REP prefix is active. */
    public static void repeatStoreStringByte(Cpu cpu) throws CpuException {
        if (cpu.repeating) {
            // Repeated stores support only 16-bit addressing; exception -1 is thrown on both paths
            // when addressSize32 is set.
            if (cpu.addressSize32)
                throw ExceptionPool.obtain(-1,0);
            // The count is tested before each store, so a zero count stores nothing; no flag check
            // ends the loop early.
            for (/**/; cpu.regs[1].getUnsignedWord() != 0;) {
                storeStringByte(cpu);
                cpu.regs[1].decrement();
                cpu.tick(1);
            }
        } else {
            if (cpu.addressSize32)
                throw ExceptionPool.obtain(-1,0);
            storeStringByte(cpu);
        }
    }

    private static void storeStringByte(Cpu cpu) throws CpuException {
        cpu.writeByte(0, cpu.regs[7].getUnsignedWord(),
                     cpu.regs[0].getByte());
        if (cpu.flags.isForward())
            cpu.regs[7].step();
        else
            cpu.regs[7].decrement();
    }
}
