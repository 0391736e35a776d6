/*
 * Treats each written byte as a flag command: the byte with bit 0 cleared selects the flag and bit
 * 0 gives its new value. Five selectors map to single bits of modeBits, which reads return, and
 * three set boolean fields instead. Any other selector is reported on standard error and changes
 * nothing.
 */
package app.sound;

import app.memory.PortDevice;

public final class ModeRegisterF1 extends PortDevice {
  /**
   * Bit 0x01 comes from selector 0x00, 0x04 from 0x02, 0x08 from 0x04, 0x40 from 0x0C and 0x80
   * from 0x0A; other bits stay 0.
   */
  byte modeBits = 0x00;
  private boolean flagD;
  boolean flag8, flagE;
  private VideoChip machine;

  public ModeRegisterF1(final VideoChip machine) {
    this.machine = machine;
  }

  @Override
  public final byte readByte(final int ignored) {
    return modeBits;
  }

  public final void write(final byte data) {
    // Example: 0x05 selects 0x04 and sets bit 0x08 of modeBits, and 0x04 clears it again.
    switch (data & 0xFE) {
      case 0x00: {
        modeBits = (byte) (modeBits & ~0x01);
        if ((data & 0x01) != 0) {
          modeBits = (byte) (modeBits | 0x01);
        }
        break;
      }
      case 0x02: {
        modeBits = (byte) (modeBits & ~0x04);
        if ((data & 0x01) != 0) {
          modeBits = (byte) (modeBits | 0x04);
        }
        break;
      }
      case 0x04: {
        modeBits = (byte) (modeBits & ~0x08);
        if ((data & 0x001) != 0) {
          modeBits = (byte) (modeBits | 0x08);
        }
        break;
      }
      case 0x06: {
        flagD = (data & 0x01) != 0;
        break;
      }
      case 0x08: {
        flag8 = (data & 0x1) != 0;
        break;
      }
      case 0x0A: {
        // Masking with 0x7F keeps every bit but 0x80.
        modeBits = (byte) (modeBits & 0x7F);
        if ((data & 0x01) != 0) {
          modeBits = (byte) (modeBits | 0x80);
        }
        break;
      }
      case 0x0C: {
        modeBits = (byte) (modeBits & ~0x40);
        if ((data & 0x01) != 0) {
          modeBits = (byte) (modeBits | 0x40);
        }
        break;
      }
      case 0x0E: {
        flagE = (data & 0x01) != 0;
        break;
      }
      default:
        System.err.println("ModeF/F1: unknown register " + String.format("0x%02x", data & 0xFF));
        break;
    }
  }

  @Override
  public final void writeByte(final int ignored, final byte data) {
    write(data);
  }
}
