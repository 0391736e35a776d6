package cpu.ops;

import emu.cpu.Cpu;
import emu.cpu.CpuException;

/**
 * Implementations for POP reg variants.
 */
public final class StackMoves {

    /** POP reg16. */
    public static void popIntoReg(int regIdx, Cpu cpu) throws CpuException {
        // This is the word variant; popIntoRegDword below pops a dword.
        cpu.regs[regIdx].setWord(cpu.popWord());
    }

    /** POP reg32. */
    public static void popIntoRegDword
          (int regIdx, Cpu cpu) throws CpuException {
        cpu.regs[regIdx].setDword(cpu.popDword());
    }
}
