/*
 * Reads and writes the clock register chosen by the owner's phaseA, ignoring the port address;
 * StatusPort sets that index.
 */
package app.sound;

import app.memory.PortDevice;

final class ChannelPort extends PortDevice {
   private SoundCore owner;

   ChannelPort(SoundCore owner) {
      this.owner = owner;
   }

   @Override
   public final byte readByte(int address) {
      return (byte)this.owner.clock.readRegister(this.owner.phaseA);
   }

   @Override
   public final void writeByte(int address, byte value) {
      this.owner.clock.writeRegister(this.owner.phaseA, value & 255);
      // Keeps the raw signed byte in scratch at the same index as the register write.
      this.owner.scratch[this.owner.phaseA] = value;
   }
}
