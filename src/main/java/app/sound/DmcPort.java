package app.sound;

import app.emu.PortDevice;

/**
 * Every address reaches toneTwo: status on read, address select on write.
 */
final class DmcPort extends PortDevice {
   private ToneChip owner;

   DmcPort(ToneChip owner) {
      this.owner = owner;
   }

   @Override
   public final byte readByte(int address) {
      return this.owner.toneTwo.readStatus();
   }

   @Override
   public final void writeByte(int address, byte value) {
      this.owner.toneTwo.writeAddress(value);
   }
}
