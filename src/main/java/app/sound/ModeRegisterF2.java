/*
 * Decodes writes the same way, a selector with bit 0 cleared plus a value in bit 0, but sends most
 * settings to private flags or to the video chip. Selectors 0x82 and 0x84 set or clear bits 0x01
 * and 0x10 of the chip's modeByte. Once selector 0x06 is written with bit 0 clear, egcDisabled
 * makes selectors 0x04 and 0x20 do nothing, until 0x07 is written. Unknown selectors are reported
 * on standard error.
 */
package app.sound;

import app.memory.PortDevice;

public final class ModeRegisterF2 extends PortDevice {
  private boolean modeLatched;
  private boolean ramBit;
  private boolean dirBit;
  private boolean egcEnabled;
  private boolean egcDisabled;
  private byte modeBits = 0;
  private VideoChip machine;
  boolean active;

  public ModeRegisterF2(final VideoChip machine) {
    this.machine = machine;
  }

  @Override
  public final byte readByte(final int ignored) {
    return modeBits;
  }

  public final void write(final byte data) {
    switch (data & 0xFE) {
      case 0x82:
        if ((data & 0x01) != 0) {
          // Data 0x83 sets bit 0x01 of modeByte; 0x82 clears it.
          machine.modeByte = (byte) (machine.modeByte | 0x01);
        } else {
          machine.modeByte = (byte) (machine.modeByte & ~0x01);
        }
        break;
      case 0x84:
        if ((data & 0x01) != 0) {
          machine.modeByte = (byte) (machine.modeByte | 0x10);
        } else {
          machine.modeByte = (byte) (machine.modeByte & ~0x10);
        }
        break;
      case 0x00:
        // Sets dirBit directly; selector 0x20 instead sets it as the inverse of ramBit.
        dirBit = (data & 0x01) == 0x01;
        break;
      case 0x04:
        if (!egcDisabled) {
          egcEnabled = (data & 0x01) == 0x01;
          if (egcEnabled) {
            System.err.println("EGC not supported.");
          }
        }
        break;
      case 0x06:
        // A value bit of 0 disables; egcDisabled starts false, so 0x04 and 0x20 take effect until
        // this selector is written with bit 0 clear.
        egcDisabled = (data & 0x01) == 0x00;
        break;
      case 0x20:
        if (!egcDisabled) {
          // ramBit and dirBit always end up opposite here, and both of the graphic controller's
          // dirty flags are set.
          ramBit = (data & 0x01) == 0x01;
          dirBit = !ramBit;
          machine.graphicController.dirtyFlags[1] = true;
          machine.graphicController.dirtyFlags[0] = true;
          modeLatched = true;
        }
        break;
      default:
        System.err.println("ModeF/F2: unknown register " + String.format("0x%02x", data & 0xFF));
        break;
    }
  }

  @Override
  public final void writeByte(final int ignored, final byte data) {
    write(data);
  }
}
