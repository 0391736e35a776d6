package cpu.ops;

import emu.cpu.Cpu;

/** X86     O S Z   A P    */
public final class IncDecFlags
{
    /**
     * 2260 is 2261 without bit 0, so INC and DEC never change CF.
     */
    private static int flagMaskIncDec = 2260;

    public static void setIncDecFlags(Cpu cpu, int value, boolean overflow) {
        int flags;
        // On overflow OF and AF (2064) are set and PF comes from the low byte; SF and ZF are cleared.
        if (overflow)
            flags = 2064 | Cpu.PARITY_FLAGS[value & 0xff];
        else if (value == 0)
            flags = 68;
        else {
            flags = Cpu.PARITY_FLAGS[value & 0xff];
            if (value < 0)
                flags |= 128;
            // A low nibble of 15 sets AF.
            if ((value & 15) == 15)
                flags |= 16;
        }
        cpu.flags.setFlags(flags, IncDecFlags.flagMaskIncDec);
    }
}
