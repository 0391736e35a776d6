/*
 * Rotates 8- and 16-bit values left one bit per pass, then sets the carry and overflow bits
 * through mask 2049. A count that masks to zero skips the flags.
 */
package cpu.ops;

import emu.cpu.Cpu;

public final class ShiftLeft {
    public static byte rotateLeft(Cpu cpu, byte value, int shift) {
        // The count is taken mod 8, so a count of 8 leaves the value and flags untouched.
        shift &= 0x07;
        if (shift != 0) {
            int carry = 0;
            while (shift > 0) {
                byte result = (byte) (value << 1);
                // The top bit is read before shifting and wraps into bit 0.
                carry = (value & 128) >>> 7;
                if (carry != 0) result |= 1;
                shift--;
                value = result;
            }
            int flags = carry;
            // 2048 is set when the new top bit differs from carry. For example, 0x40 rotated by 1
            // gives 0x80 with carry 0, so it is set.
            if (((value & 128) >>> 7 ^ carry) != 0) flags |= 2048;
            cpu.flags.setFlag(flags, 2049);
        }
        return value;
    }

    public static short rotateLeft(Cpu cpu, short value, int shift) {
        shift &= 0x0F;
        if (shift != 0) {
            int carry = 0;
            while (shift > 0) {
                short result = (short) (value << 1);
                carry = (value & 32768) >>> 15;
                if (carry != 0) result |= 1;
                shift--;
                value = result;
            }
            int flags = carry;
            if (((value & 32768) >>> 15 ^ carry) != 0) flags |= 2048;
            cpu.flags.setFlag(flags, 2049);
        }
        return value;
    }
}
