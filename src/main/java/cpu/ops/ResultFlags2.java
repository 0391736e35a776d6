/*
 * Sets O, S, Z, A, P and C under mask 2261 from a result and caller-supplied bits. Parity comes
 * from the low byte and SF from the width's top bit.
 */
package cpu.ops;

import emu.cpu.Cpu;

/** X86     O S Z   A   P C  */
public final class ResultFlags2
{
    private static int flagMask = 2261;

    public static void setFlags8(Cpu cpu, byte value, int extraFlags) {
        int x = extraFlags | Cpu.PARITY_FLAGS[value & 0xff];
        // SF and ZF exclude each other, because a value with its top bit set is nonzero. Example:
        // 0x80 gets 128 and 0 gets 64.
        x = (value & 0x80) != 0 ? x | 128 :
            value == 0 ? x | 64 : x;
        cpu.flags.setFlags(x, ResultFlags2.flagMask);
    }

    public static void setFlags32(Cpu cpu, int value, int extraFlags) {
        int x = extraFlags | Cpu.PARITY_FLAGS[value & 0xff];
        x = (value & 0x80000000) != 0 ? x | 128 : 
            value == 0 ? x | 64 : x;
        cpu.flags.setFlags(x, ResultFlags2.flagMask);
    }

    public static void setFlags16(Cpu cpu, short value, int extraFlags) {
        int x = extraFlags | Cpu.PARITY_FLAGS[value & 0xff];
        x = (value & 0x8000) != 0 ? x | 128 :
            value == 0 ? x | 64 : x;
        cpu.flags.setFlags(x, ResultFlags2.flagMask);
    }

}
