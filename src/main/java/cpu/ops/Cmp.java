/*
 * Implements TEST: the operands go to AndOps.andByte and the result is discarded, so neither
 * operand changes.
 */
package cpu.ops;

import emu.cpu.Cpu;
import emu.cpu.CpuException;

public final class Cmp {
    public static void testRmReg(Cpu cpu) throws CpuException {
        // decodeModRm must run before modRm.rm and modRm.reg are read.
        cpu.decodeModRm();
        AndOps.andByte(cpu, cpu.modRm.rm.getByte(), cpu.modRm.reg.getByte());
    }

    public static void testAccImm(Cpu cpu) throws CpuException {
        AndOps.andByte(cpu, cpu.regs[0].getByte(), cpu.fetchImm8());
    }
}
