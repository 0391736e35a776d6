/*
 * Data port for the register that CounterPort placed in phaseB, open only while the low two bits
 * of phaseC equal 1; otherwise reads give -1 and writes are dropped.
 */
package app.sound;

import app.memory.PortDevice;

final class SampleReadPort extends PortDevice {
   private SoundCore owner;

   SampleReadPort(SoundCore owner) {
      this.owner = owner;
   }

   @Override
   public final byte readByte(int address) {
      return (this.owner.phaseC & 3) == 1 ? (byte)this.owner.clock.readRegister(this.owner.phaseB) : -1;
   }

   @Override
   public final void writeByte(int address, byte value) {
      if ((this.owner.phaseC & 3) == 1) {
         this.owner.clock.writeRegister(this.owner.phaseB, value & 255);
         // Mirrors the raw byte into scratch at the same index, as ChannelPort does for phaseA.
         this.owner.scratch[this.owner.phaseB] = value;
      }

   }
}
