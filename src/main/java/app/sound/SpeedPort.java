/*
 * Holds the mouse's speed byte and, on each write, derives the mouse's period from its mode and
 * the low two bits of that byte.
 */
package app.sound;

import app.memory.PortDevice;

final class SpeedPort extends PortDevice {
  private MouseDevice p;

  SpeedPort(final MouseDevice val) {
    this.p = val;
  }

  @Override
  public final byte readByte(final int ignored) {
    return p.speedZ;
  }

  @Override
  public final void writeByte(final int ignored, final byte data) {
    p.speedZ = data;
    // The divisor 120 >> (data & 3) is 120, 60, 30 or 15: mode 2400 with data 1 gives period 40.
    int div = (p.mode / (120 >> (3 & data)));
    p.period = div;
  }

  @Override
  public final void writeWord(final int ignored, final short data) {
    writeByte(ignored, (byte) data);
  }
}
