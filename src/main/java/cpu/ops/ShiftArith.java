/*
 * Arithmetic right shift at 8 and 16 bits: the value is shifted with sign fill, and the last bit
 * out becomes bit 1 of the flag word given to ResultFlags2.
 */
package cpu.ops;

import emu.cpu.Cpu;

public final class ShiftArith {
    public static byte sar(Cpu cpu, byte value, int shift) {
        // Counts are masked to 5 bits, so 32 acts as 0. Counts beyond the width still shift, and
        // -128 >> 10 gives -1.
        shift &= 0x1F;
        if (shift == 0) {
            // A zero count still calls setFlag with 0 under mask 2049 and returns the value
            // unchanged.
            cpu.flags.setFlag(0, 2049);
        } else {
            byte result = (byte) (value >> shift);
            int flags = 16;
            // This tests bit shift-1 of the value widened with sign extension. For -128 shifted by
            // 10 it tests bit 9, which is set.
            if ((1 << (shift - 1) & value) != 0) flags |= 1;
            if (shift == 1 && ((value ^ result) & 128) != 0) flags |= 2048;
            ResultFlags2.setFlags8(cpu, result, flags);
            value = result;
        }
        return value;
    }

    public static short sar(Cpu cpu, short value, int shift) {
        shift &= 0x1F;
        if (shift == 0) {
            cpu.flags.setFlag(0, 2049);
        } else {
            short result = (short) (value >> shift);
            int flags = 16;
            if ((1 << (shift - 1) & value) != 0) flags |= 1;
            if (shift == 1 && ((value ^ result) & 32768) != 0) flags |= 2048;
            ResultFlags2.setFlags16(cpu, result, flags);
            value = result;
        }
        return value;
    }
}
