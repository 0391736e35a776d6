/*
 * Rotates a byte or word left through the carry flag, one bit per loop step, then updates only CF
 * and OF. A count that reduces to zero leaves both the value and the flags unchanged.
 */
package cpu.ops;

import emu.cpu.Cpu;

public final class RotateLeftCarry {

    public static byte rotateLeft(final Cpu cpu, byte value, final int count) {
        // The count is cut to five bits, then taken modulo 9 because the rotation runs through 8
        // data bits plus CF. Count 10 rotates once; count 9 not at all.
        int rotation = (count & 0x1f) % 9;

        if (rotation != 0) {
            int carry = cpu.flags.getCarryBit();

            int shiftBit;
            byte shifted;

            while (rotation > 0) {
                shifted = (byte) (value << 1);
                --rotation;

                // The old top bit becomes the new CF while the old CF enters bit 0.
                shiftBit = (value & 0x80) >>> 7;

                value = carry != 0 ? (byte) (shifted | 0x01) : shifted;
                carry = shiftBit;
            }

            // OF is the new top bit XOR the new CF. Rotating 0x80 once with CF 0 gives 0x00, CF 1
            // and OF 1.
            if (((value & 0x80) >>> 7 ^ carry) != 0) {
                carry |= 0x800;
            }

            cpu.flags.setFlagBits(carry, 0x801);
        }

        return value;
    }

    public static short rotateLeft(final Cpu cpu, short value, final int count) {
        // Modulo 17 covers 16 data bits plus CF, so a count of 17 changes nothing.
        int rotation = (count & 0x1f) % 17;

        if (rotation != 0) {
            int carry = cpu.flags.getCarryBit();

            int shiftBit;
            short shifted;

            while (rotation > 0) {
                shifted = (short) (value << 1);
                --rotation;

                shiftBit = (value & 0x8000) >>> 15;

                value = carry != 0 ? (short) (shifted | 0x01) : shifted;
                carry = shiftBit;
            }

            if (((value & 0x8000) >>> 15 ^ carry) != 0) {
                carry |= 0x800;
            }

            cpu.flags.setFlagBits(carry, 0x801);
        }

        return value;
    }

}
