/*
 * Swaps the word in regs[0] with another register's word, or the ModR/M reg and rm bytes, touching
 * no flags.
 */
package cpu.ops;

import emu.cpu.Cpu;
import emu.cpu.CpuException;

public final class Exchange {
    public static void exchangeAccReg(int regIndex, Cpu cpu) {
        // temp holds the first value before it is overwritten; with regIndex 0 nothing changes.
        final short temp = cpu.regs[0].getWord();
        cpu.regs[0].setWord(cpu.regs[regIndex].getWord());
        cpu.regs[regIndex].setWord(temp);
    }

    // XCHG r8 <-> r/m8
    public static void exchangeRmReg(Cpu cpu) throws CpuException {
        cpu.decodeModRm();
        final byte temp = cpu.modRm.reg.getByte();
        cpu.modRm.reg.setByte(cpu.modRm.rm.getByte());
        cpu.modRm.rm.setByte(temp);
    }
}
