package app.sound;

import app.memory.PortDevice;

/**
 * Every address maps to the same pair of calls: status on read, command on write.
 */
final class SweepPort extends PortDevice {
   private SoundChip2 owner;

   SweepPort(SoundChip2 owner) {
      this.owner = owner;
   }

   @Override
   public final byte readByte(int address) {
      return this.owner.master.readStatus();
   }

   @Override
   public final void writeByte(int address, byte value) {
      this.owner.master.writeCommand(value);
   }
}
