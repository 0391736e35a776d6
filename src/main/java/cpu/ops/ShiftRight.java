/*
 * Logical right shifts for byte, dword and word values, filling with zeros. CF is the last bit
 * shifted out and bit 0x10 is always added. OF is set only for a one-bit shift that changes the
 * top bit, and the result and these bits are passed to ResultFlags2. A zero count clears CF and OF
 * and returns the input.
 */
package cpu.ops;

import emu.cpu.Cpu;

public final class ShiftRight {

    public static byte shiftRight(final Cpu cpu, byte value, final int count) {
        final int shift = count & 0x1f;

        if (shift == 0) {
            cpu.flags.setFlagBits(0, 0x801);
        }
        else {
            // Masking to 0xff keeps the byte's sign extension from shifting in, so 0x80 shifted by
            // 1 yields 0x40.
            byte tmp = (byte) ((value & 0xff) >>> shift);

            // CF is bit (shift - 1) of the original value.
            final int carry = ((1 << (shift - 1)) & value) != 0 ? 0x1 : 0;
            int flags = 0x10 | carry;

            // After a one-bit shift the result's top bit is zero, so OF equals the input's top
            // bit: 0x81 gives 0x40 with CF 1 and OF set.
            if ((shift == 1) && (((value ^ tmp) & 0x80) != 0)) {
                flags |= 0x800;
            }

            ResultFlags2.setFlags8(cpu, tmp, flags);

            value = tmp;
        }
        return value;
    }

    public static int shiftRight(final Cpu cpu, int value, final int count) {
        final int shift = count & 0x1f;

        if (shift == 0) {
            cpu.flags.setFlagBits(0, 0x801);
        }
        else {
            // The unsigned shift zero-fills, so 0x80000000 shifted by 4 gives 0x08000000.
            int tmp = value >>> shift;

            final int carry = ((1 << (shift - 1)) & value) != 0 ? 0x1 : 0;
            int flags = 0x10 | carry;

            if ((shift == 1) && (((value ^ tmp) & 0x80000000) != 0)) {
                flags |= 0x800;
            }

            ResultFlags2.setFlags32(cpu, tmp, flags);

            value = tmp;
        }

        return value;
    }

    public static short shiftRight(final Cpu cpu, final short val16, final int count) {
        int shift = count & 0x1f;
        short rval16 = val16;
        if (shift == 0) {
            cpu.flags.setFlagBits(0, 0x801);
        }
        else {
            final short tmp = (short) ((val16 & 0xffff) >>> shift);
            rval16 = tmp;
            final int carry = (((1 << (shift - 1)) & val16) != 0 ? 0x1 : 0);
            int flags = 0x10 | carry;
            if ((shift == 1) && (((val16 ^ tmp) & 0x8000) != 0)) {
                flags |= 0x800;
            }
            ResultFlags2.setFlags16(cpu, tmp, flags);
        }
        return rval16;
    }

}
