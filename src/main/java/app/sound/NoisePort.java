/*
 * Port on the owner's master object: byte reads return its mask, byte writes reach writeData
 * through a FifoDevice cast, and word reads widen the mask.
 */
package app.sound;

import app.memory.PortDevice;

/**
 * Every address maps to the data register of master.
 */
final class NoisePort extends PortDevice {
   private SoundChip2 owner;

   NoisePort(SoundChip2 owner) {
      this.owner = owner;
   }

   @Override
   public final byte readByte(int address) {
      return this.owner.master.readMask();
   }

   @Override
   public final void writeByte(int address, byte value) {
      ((FifoDevice)this.owner.master).writeData(value);
   }

   @Override
   public final short readWord(int address) {
      // ORing 65280 forces the high byte to ones: a mask of 0x12 reads as 0xFF12.
      return (short)(this.owner.master.readMask() | 65280);
   }
}
