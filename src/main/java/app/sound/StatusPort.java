/*
 * Reads return the clock's state byte; byte and word writes both set phaseA, the register index
 * that ChannelPort uses.
 */
package app.sound;

import app.memory.PortDevice;

final class StatusPort extends PortDevice {
   private SoundCore owner;

   StatusPort(SoundCore owner) {
      this.owner = owner;
   }

   @Override
   public final byte readByte(int address) {
      return (byte)this.owner.clock.getState();
   }

   @Override
   public final void writeByte(int address, byte value) {
      this.owner.phaseA = value & 255;
   }

   @Override
   public final void writeWord(int address, short value) {
      // Only the low byte counts: writing 0x1234 selects 0x34.
      this.owner.phaseA = value & 255;
   }
}
