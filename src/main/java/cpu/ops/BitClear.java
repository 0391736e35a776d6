/*
 * Clears one bit of a 16-bit value and records through mask 2261 whether that bit was set.
 */
package cpu.ops;

import emu.cpu.Cpu;

public final class BitClear {
    static short clearBit(Cpu cpu, short value, int bit) {
        // Bit numbers wrap mod 16, so bit 17 selects bit 1.
        int bitIndex = bit & 0x0F;
        if ((0xFFFF & value & (1 << bitIndex)) != 0) {
            cpu.flags.setFlag(1, 2261);
            return (short) (value & ~(1 << bitIndex));
        } else {
            cpu.flags.setFlag(0, 2261);
            return value;
        }
    }
}
