/*
 * Rotates 8- and 16-bit values right one bit per loop pass, then sets the carry and overflow bits
 * through mask 2049. A count that masks to zero leaves both the value and the flags alone.
 */
package cpu.ops;

import emu.cpu.Cpu;

public final class RotateRight {
    public static byte rotateRight(Cpu cpu, byte value, int shift) {
        // The count is taken mod 8, so a count of 8 does nothing and 9 rotates by 1.
        shift &= 0x07;
        if (shift != 0) {
            int carry = 0;
            while (shift > 0) {
                byte result = (byte) ((0xFF & value) >>> 1);
                // After the last pass, carry holds the bit that wrapped into the top bit.
                carry = value & 1;
                if (carry != 0) result |= (byte) 128;
                shift--;
                value = result;
            }
            int overflowFlag = carry;
            // 2048 is set when bit 6 differs from carry. For example, 0x01 rotated by 1 gives 0x80
            // with carry 1 and bit 6 clear, so it is set.
            if (((value & 64) >>> 6 ^ carry) != 0) overflowFlag |= 2048;
            cpu.flags.setFlag(overflowFlag, 2049);
        }
        return value;
    }

    public static short rotateRight(Cpu cpu, short value, int shift) {
        // The count is taken mod 16 for words.
        shift &= 0x0F;
        if (shift != 0) {
            int carry = 0;
            while (shift > 0) {
                short result = (short) ((0xFFFF & value) >>> 1);
                carry = value & 1;
                if (carry != 0) result |= 32768;
                shift--;
                value = result;
            }
            int overflowFlag = carry;
            if (((value & 16384) >>> 14 ^ carry) != 0) overflowFlag |= 2048;
            cpu.flags.setFlag(overflowFlag, 2049);
        }
        return value;
    }
}
