/*
 * Stores each written byte into the controller bus's four line values in turn, wrapping after the
 * fourth; a word write stores only its low byte.
 */
package app.sound;

import app.memory.PortDevice;

final class FifoWritePort extends PortDevice {
  private ControllerBus p;

  FifoWritePort(final ControllerBus val) {
    this.p = val;
  }

  @Override
  public final void writeByte(final int ignored, final byte value) {
    p.lineValues[p.index] = value;
    p.index++;
    p.index &= 3;
  }

  @Override
  public final void writeWord(final int ignored, final short value) {
    writeByte(ignored, (byte) value);
  }
}
