/*
 * Pushes segment selectors and general registers as 16- or 32-bit values.
 */
package cpu.ops;

import emu.cpu.Cpu;
import emu.cpu.CpuException;

public final class Push {
    public static void pushSegment(int idx, Cpu cpu) throws CpuException {
        cpu.push16(cpu.segs[idx].getSelector());
    }

    public static void pushSegmentDword(int idx, Cpu cpu) throws CpuException {
        // The mask zero-fills the upper half, so selector 0x8000 pushes 0x00008000 rather than a
        // sign-extended value.
        cpu.pushDword(0xFFFF & cpu.segs[idx].getSelector());
    }

    public static void pushRegister16(int idx, Cpu cpu) throws CpuException {
        cpu.push16(cpu.regs[idx].getWord());
    }

    public static void pushRegister32(int idx, Cpu cpu) throws CpuException {
        cpu.pushDword(cpu.regs[idx].getDword());
    }
}
