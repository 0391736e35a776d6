/*
 * Logical left shifts for byte, dword and word values. Each computes CF and adds bit 0x10; OF is
 * set whenever CF differs from the result's top bit, for any nonzero count. The result and these
 * bits are then passed to ResultFlags2. A zero count only clears CF and OF and returns the value
 * unchanged.
 */
package cpu.ops;

import emu.cpu.Cpu;

public final class ShiftLeft2 {

    public static byte shiftLeft(final Cpu cpu, byte value, final int count) {
        // The count is masked to five bits for every width, so 32 acts as 0.
        final int shift = count & 0x1f;

        if (shift == 0) {
            cpu.flags.setFlagBits(0, 0x801);
        }
        else {
            // CF is the last bit shifted out, bit (8 - shift) of the input. For 0x40 shifted by 2,
            // bit 6 is tested, giving CF 1 and a result of 0x00; OF is then set because the
            // result's bit 7 differs from CF.
            final int carry = ((1 << (8 - shift)) & value) != 0 ? 0x1
                    : 0;

            value <<= shift;

            int flags = 0x10 | carry;
            if ((carry != ((value & 0x80) >>> 7))) {
                flags |= 0x800;
            }

            ResultFlags2.setFlags8(cpu, value, flags);
        }
        return value;
    }

    public static int shiftLeft(final Cpu cpu, int value, final int count) {
        final int shift = count & 0x1f;

        if (shift == 0) {
            cpu.flags.setFlagBits(0, 0x801);
        }
        else {
            // Shifts of 1 to 31 test bits 31 down to 1 of the input.
            final int carry = ((1 << (32 - shift)) & value) != 0 ? 0x1
                    : 0;

            value <<= shift;

            int flags = 0x10 | carry;
            if ((carry != ((value & 0x80000000) >>> 31))) {
                flags |= 0x800;
            }

            ResultFlags2.setFlags32(cpu, value, flags);
        }
        return value;
    }

    public static short shiftLeft(final Cpu cpu, short value, final int count) {
        final int shift = count & 0x1f;

        if (shift == 0) {
            cpu.flags.setFlagBits(0, 0x801);
        }
        else {
            final int carry = ((1 << (16 - shift)) & value) != 0 ? 0x1
                    : 0;

            value <<= shift;

            int flags = 0x10 | carry;
            if ((carry != ((value & 0x8000) >>> 15))) {
                flags |= 0x800;
            }

            ResultFlags2.setFlags16(cpu, value, flags);
        }
        return value;
    }

}
