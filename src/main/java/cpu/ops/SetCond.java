/*
 * Implements SETcc. Each method decodes the ModR/M byte, reads one or two flags without changing
 * them, and stores 1 or 0 into the byte operand at modRm.rm. The methods form complementary pairs,
 * so for the same flags the two members of a pair always write opposite values.
 */
package cpu.ops;

import emu.cpu.Cpu;
import emu.cpu.CpuException;

public final class SetCond {
    public static void setOverflow(Cpu cpu) throws CpuException {
        // decodeModRm must run first, because it selects the modRm.rm operand that receives the
        // byte.
        cpu.decodeModRm();
        if (cpu.flags.isOverflow()) cpu.modRm.rm.setByte((byte)1);
        else cpu.modRm.rm.setByte((byte)0);
    }

    public static void setNotOverflow(Cpu cpu) throws CpuException {
        cpu.decodeModRm();
        // This is the same decode-then-store pattern with the flag test negated.
        if (!cpu.flags.isOverflow()) cpu.modRm.rm.setByte((byte)1);
        else cpu.modRm.rm.setByte((byte)0);
    }

    // CF=1
    public static void setCarry(Cpu cpu) throws CpuException {
        cpu.decodeModRm();
        if (cpu.flags.isCarry()) cpu.modRm.rm.setByte((byte)1);
        else cpu.modRm.rm.setByte((byte)0);
    }

    // CF=0
    public static void setNotCarry(Cpu cpu) throws CpuException {
        cpu.decodeModRm();
        if (!cpu.flags.isCarry()) cpu.modRm.rm.setByte((byte)1);
        else cpu.modRm.rm.setByte((byte)0);
    }

    public static void setZero(Cpu cpu) throws CpuException {
        cpu.decodeModRm();
        if (cpu.flags.isZero()) cpu.modRm.rm.setByte((byte)1);
        else cpu.modRm.rm.setByte((byte)0);
    }

    public static void setNotZero(Cpu cpu) throws CpuException {
        cpu.decodeModRm();
        if (!cpu.flags.isZero()) cpu.modRm.rm.setByte((byte)1);
        else cpu.modRm.rm.setByte((byte)0);
    }

    // CF=1 or ZF=1
    public static void setBelowOrEqual(Cpu cpu) throws CpuException {
        cpu.decodeModRm();
        // The test is written inverted: 0 is stored only when CF and ZF are both clear, the one
        // case in which setAbove stores 1.
        if (!(cpu.flags.isCarry() || cpu.flags.isZero())) cpu.modRm.rm.setByte((byte)0);
        else cpu.modRm.rm.setByte((byte)1);
    }

    // CF=0 and ZF=0
    public static void setAbove(Cpu cpu) throws CpuException {
        cpu.decodeModRm();
        // Both flags must be clear, so CF clear with ZF set stores 0.
        if (!cpu.flags.isCarry() && !cpu.flags.isZero()) cpu.modRm.rm.setByte((byte)1);
        else cpu.modRm.rm.setByte((byte)0);
    }

    // SF=1
    public static void setSign(Cpu cpu) throws CpuException {
        cpu.decodeModRm();
        if (cpu.flags.isSign()) cpu.modRm.rm.setByte((byte)1);
        else cpu.modRm.rm.setByte((byte)0);
    }

    // SF=0
    public static void setNotSign(Cpu cpu) throws CpuException {
        cpu.decodeModRm();
        if (!cpu.flags.isSign()) cpu.modRm.rm.setByte((byte)1);
        else cpu.modRm.rm.setByte((byte)0);
    }

    public static void setParity(Cpu cpu) throws CpuException {
        cpu.decodeModRm();
        if (cpu.flags.isParity()) cpu.modRm.rm.setByte((byte)1);
        else cpu.modRm.rm.setByte((byte)0);
    }

    public static void setNotParity(Cpu cpu) throws CpuException {
        cpu.decodeModRm();
        if (!cpu.flags.isParity()) cpu.modRm.rm.setByte((byte)1);
        else cpu.modRm.rm.setByte((byte)0);
    }

    // SF != OF
    public static void setLess(Cpu cpu) throws CpuException {
        cpu.decodeModRm();
        // Comparing the two booleans with != gives SF XOR OF. For example, SF set with OF clear
        // stores 1.
        if (cpu.flags.isSign() != cpu.flags.isOverflow()) cpu.modRm.rm.setByte((byte)1);
        else cpu.modRm.rm.setByte((byte)0);
    }

    // SF == OF
    public static void setGreaterOrEqual(Cpu cpu) throws CpuException {
        cpu.decodeModRm();
        if (cpu.flags.isSign() == cpu.flags.isOverflow()) cpu.modRm.rm.setByte((byte)1);
        else cpu.modRm.rm.setByte((byte)0);
    }

    // ZF=1 or SF != OF
    public static void setLessOrEqual(Cpu cpu) throws CpuException {
        cpu.decodeModRm();
        // This is inverted like setBelowOrEqual: the condition for storing 0 is exactly
        // setGreater's condition for storing 1. So with ZF set, 1 is stored whatever SF and OF
        // are.
        if (!cpu.flags.isZero() && cpu.flags.isSign() == cpu.flags.isOverflow()) cpu.modRm.rm.setByte((byte)0);
        else cpu.modRm.rm.setByte((byte)1);
    }

    // ZF=0 and SF == OF
    public static void setGreater(Cpu cpu) throws CpuException {
        cpu.decodeModRm();
        if (!cpu.flags.isZero() && cpu.flags.isSign() == cpu.flags.isOverflow()) cpu.modRm.rm.setByte((byte)1);
        else cpu.modRm.rm.setByte((byte)0);
    }
}
