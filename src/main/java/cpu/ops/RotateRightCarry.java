/*
 * Rotates a byte or word right through the carry flag. Each step moves CF into the top bit and bit
 * 0 into CF, and only CF and OF are then updated from the final state. A count that reduces to
 * zero returns the input and leaves the flags alone.
 */
package cpu.ops;

import emu.cpu.Cpu;

public final class RotateRightCarry {

    public static byte rotateRight(final Cpu cpu, byte val8, final int count) {
        // Modulo 9 covers 8 data bits plus CF, so counts of 9 and 18 leave the value unchanged.
        int cr = (count & 0x1f) % 9;
        if (cr != 0) {
            boolean cf = cpu.flags.isCarry();
            byte rol = val8;

            int temp_cr;
            byte shifted;
            int overflow;

            while (cr > 0) {
                // Masking to 0xff before the unsigned shift stops sign bits from entering: 0x80
                // shifts to 0x40, not 0xc0.
                shifted = (byte) ((rol & 0xff) >>> 1);
                --cr;
                temp_cr = rol & 0x1;

                if (cf) {
                    rol = (byte) (shifted | 0x80);
                }
                else {
                    rol = shifted;
                }
                cf = temp_cr != 0;
            }

            // OF is set when the top bit changed
            if ( ((val8 ^ rol) & 0x80) != 0) {
                overflow = 0x800;
            }
            else {
                overflow = 0;
            }

            // OF compares the final result with the original input. For example, 0x01 with CF 1
            // and count 1 yields 0x80 with CF 1, and OF is set because bit 7 changed, so 0x801 is
            // written.
            if (cf) {
                overflow |= 0x1;
            }

            cpu.flags.setFlagBits(overflow, 0x801);

            val8 = rol;
        }
        return val8;
    }

    public static short rotateRight(final Cpu cpu, short val8, final int count) {
        // Modulo 17 covers 16 data bits plus CF.
        int cr = (count & 0x1f) % 17;
        if (cr != 0) {
            boolean cf = cpu.flags.isCarry();
            short rol = val8;

            int temp_cr;
            short shifted;
            int overflow;

            while (cr > 0) {
                shifted = (short) ((rol & 0xffff) >>> 1);
                --cr;
                temp_cr = rol & 0x1;

                if (cf) {
                    rol = (short) (shifted | 0x8000);
                }
                else {
                    rol = shifted;
                }
                cf = temp_cr != 0;
            }

            // OF is set when the top bit changed
            if ( ((val8 ^ rol) & 0x8000) != 0) {
                overflow = 0x800;
            }
            else {
                overflow = 0;
            }

            if (cf) {
                overflow |= 0x1;
            }

            cpu.flags.setFlagBits(overflow, 0x801);

            val8 = rol;
        }
        return val8;
    }

}
