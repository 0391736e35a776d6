package cpu.ops;

import emu.cpu.Cpu;

public final class FlagsFromValue {
    private static int flagsInfo = 2260;
    public static void setIncrementFlags(Cpu cpu, int result, boolean overflow) {
        int flagBits;
        if (overflow) {
            // The overflowed result is negative with a low nibble of 0; PF still comes from its low byte.
            flagBits = 16 | 2048 | 128 | Cpu.PARITY_FLAGS[result & 0xFF];
        } else if (result == 0) {
            flagBits = 16 | 4 | 64;
        } else {
            // Parity comes from the low byte only, whatever the width.
            flagBits = Cpu.PARITY_FLAGS[result & 0xFF];
            // Any negative int sets 0x80, whatever the operand width.
            if (result < 0) flagBits |= 0x80;
            if ((result & 0x0F) == 0) flagBits |= 0x10;
        }
        cpu.flags.setFlag(flagBits, flagsInfo);
    }
}
