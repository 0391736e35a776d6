/*
 * Same pattern for the owner's slave object: byte reads return readMask and byte writes go to
 * writeData through a FifoDevice cast; no word access is defined here.
 */
package app.sound;

import app.memory.PortDevice;

final class NoiseRegPort extends PortDevice {
   private SoundChip2 owner;

   NoiseRegPort(SoundChip2 owner) {
      this.owner = owner;
   }

   @Override
   public final byte readByte(int address) {
      return this.owner.slave.readMask();
   }

   @Override
   public final void writeByte(int address, byte value) {
      ((FifoDevice)this.owner.slave).writeData(value);
   }
}
