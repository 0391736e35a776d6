/*
 * Latches the last byte written and returns it on reads; bit 0 of each write turns the core's
 * sound buffer on or off.
 */
package app.sound;

import app.memory.PortDevice;

final class FlagPort extends PortDevice {
  private byte value;
  private SoundCore flags;

  FlagPort(final SoundCore val) {
    this.flags = val;
  }

  @Override
  public final byte readByte(final int ignored) {
    return value;
  }

  @Override
  public final void writeByte(final int port, final byte data) {
    value = data;
    flags.soundBuffer.enabled = (value & 1) != 0;
  }
}
