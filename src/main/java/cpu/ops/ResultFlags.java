/*
 * Sets sign, zero and parity flags from a byte, word or dword result. Each bit in mask 0x8d5 that
 * is not set by the parity table entry or by these tests is cleared.
 */
package cpu.ops;

import emu.cpu.Cpu;

public final class ResultFlags {

    /**
     * Bits of cpu.flags that each overload replaces.
     */
    private static int arithmeticFlagMask = 0x8d5;

    public static void setResultFlags(final Cpu cpu, final byte result) {
        // Parity always comes from the low byte, whatever the width.
        int flags = Cpu.PARITY_FLAGS[result & 0x000000ff];
        // Sign is tested first; a result with its top bit set is never zero, so the else-if loses
        // no case.
        if ((result & 0x80) != 0) {
            flags |= 0x80;
        }
        else if (result == 0) {
            flags |= 0x40;
        }
        cpu.flags.setFlagBits(flags, arithmeticFlagMask);
    }

    public static void setResultFlags(final Cpu cpu, final int result) {
        int flags = Cpu.PARITY_FLAGS[result & 0x000000ff];
        if ((result & 0x80000000) != 0) {
            flags |= 0x80;
        }
        else if (result == 0) {
            flags |= 0x40;
        }
        cpu.flags.setFlagBits(flags, arithmeticFlagMask);
    }

    public static void setResultFlags(final Cpu cpu, final short result) {
        int flags = Cpu.PARITY_FLAGS[result & 0x000000ff];
        if ((result & 0x8000) != 0) {
            flags |= 0x80;
        }
        else if (result == 0) {
            flags |= 0x40;
        }
        cpu.flags.setFlagBits(flags, arithmeticFlagMask);
    }

}
