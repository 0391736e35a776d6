/*
 * Byte port I/O on regs[0]. The port is either an unsigned immediate byte (0-255) or the unsigned
 * word in regs[2] (0-65535). IN stores into the low byte of regs[0], and OUT writes the byte of
 * regs[0].
 */
package cpu.ops;

import emu.cpu.Cpu;
import emu.cpu.CpuException;

public final class MemAccum {
    public static void inAccDirect(Cpu cpu) throws CpuException {
        cpu.regs[0].setLowByte(cpu.inByte(cpu.fetchUnsignedByte()));
    }

    public static void inAccIndirect(Cpu cpu) throws CpuException {
        cpu.regs[0].setLowByte(cpu.inByte(cpu.regs[2].getUnsignedWord()));
    }

    public static void outAccDirect(Cpu cpu) throws CpuException {
        cpu.writePortByte(cpu.fetchUnsignedByte(), cpu.regs[0].getByte());
    }

    public static void outAccIndirect(Cpu cpu) throws CpuException {
        cpu.writePortByte(cpu.regs[2].getUnsignedWord(), cpu.regs[0].getByte());
    }
}
