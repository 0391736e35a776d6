/*
 * Maps port addresses onto one row of the setup's pattern table, chosen by its current position;
 * each step of 256 above 33822 selects the next byte, so 33822 + 0x300 reaches index 3.
 */
package app.sound;

import app.memory.PortDevice;

final class MemoryPort extends PortDevice {
  private DeviceSetup p;

  MemoryPort(final DeviceSetup val) {
    this.p = val;
  }

  @Override
  public final byte readByte(final int address) {
    return p.patterns[p.position][(address - 33822) >> 8];
  }

  @Override
  public final void writeByte(final int address, final byte value) {
    p.patterns[p.position][((address - 33822) >> 8)] = value;
  }
}
