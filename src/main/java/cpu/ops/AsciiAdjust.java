package cpu.ops;

import emu.cpu.Cpu;
import emu.cpu.CpuException;
import emu.cpu.ExceptionPool;

/**
 * Implementations for AAM and AAD (ASCII adjust x86 instructions),
 * along with their shared flag-update helper.
 */
public final class AsciiAdjust {

    /** AAM: splits AL into AH (quotient) and AL (remainder) by the imm8 base. */
    public static void aam(Cpu cpu) throws CpuException {
        // A zero base raises exception 0 before register 0 is touched.
        int divisor = cpu.readImm8Int();
        if (divisor == 0)
            throw ExceptionPool.obtain(0,0);
        else
            {
            int al = cpu.regs[0].getUnsignedWord() & 255;
            // For example AL=53 with base 10 gives AH=5 and AL=3, so the word is 0x0503.
            int result = al % divisor | (al / divisor << 8);
            cpu.regs[0].setWord((short) result);
            setLogicFlags8(cpu, (byte) result);
            }
    }

    /**
     * The mask 2261 covers OF, SF, ZF, AF, PF and CF; only SF, ZF and PF can be set here, so the
     * rest are cleared.
     */
    public static void setLogicFlags8(Cpu cpu, byte b) {
        int i = Cpu.PARITY_FLAGS[b & 255];
        if ((b & 128) != 0)
            i |= 128;
        else if (b == 0)
            i |= 64;
        cpu.flags.setFlags(i, 2261);
    }

    /** AAD: folds AH:AL into AL (AH times the imm8 base plus AL). */
    public static void aad(Cpu cpu) throws CpuException {
        int base = cpu.readImm8Int();
        int ax = cpu.regs[0].getUnsignedWord();
        // The & 255 clears AH; for example AH=5, AL=3, base 10 gives 53.
        int result = (base * (ax >>> 8) + (ax & 255)) & 255;
        cpu.regs[0].setWord((short) result);
        setLogicFlags8(cpu, (byte) result);
    }
}
