package app.sound;

import app.memory.PortDevice;

/**
 * Every address reaches slave: status on read, command on write.
 */
final class DmcPort extends PortDevice {
   private SoundChip2 owner;

   DmcPort(SoundChip2 owner) {
      this.owner = owner;
   }

   @Override
   public final byte readByte(int address) {
      return this.owner.slave.readStatus();
   }

   @Override
   public final void writeByte(int address, byte value) {
      this.owner.slave.writeCommand(value);
   }
}
