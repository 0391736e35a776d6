package app.sound;

import app.memory.PortDevice;

/**
 * Any write to this port, whatever its value, marks the video chip's frame ready.
 */
final class IrqPort extends PortDevice {
  private VideoChip machine;

  IrqPort(final VideoChip val) {
    this.machine = val;
  }

  @Override
  public final void writeByte(final int ignored, final byte ignored2) {

    machine.frameReady = true;
  }
}
