/*
 * Forwards every byte read and write on its port to the chip memory's current location, ignoring
 * the port address.
 */
package app.sound;

import app.memory.PortDevice;

final class DataPort2 extends PortDevice {
  private ChipMemory p;

  DataPort2(final ChipMemory val) {
    this.p = val;
  }

  @Override
  public final byte readByte(final int ignored) {

    return p.readCurrent();
  }

  @Override
  public final void writeByte(final int ignored, final byte value) {

    p.writeCurrent(value);
  }
}
