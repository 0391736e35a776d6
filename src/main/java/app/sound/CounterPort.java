/*
 * Gated by the low two bits of the owner's phaseC: only when they equal 1 do reads return the
 * clock's extended state and writes set phaseB.
 */
package app.sound;

import app.memory.PortDevice;

final class CounterPort extends PortDevice {
   private SoundCore owner;

   CounterPort(SoundCore owner) {
      this.owner = owner;
   }

   @Override
   public final byte readByte(int address) {
      return (this.owner.phaseC & 3) == 1 ? (byte)this.owner.clock.getExtendedState() : -1;
   }

   @Override
   public final void writeByte(int address, byte value) {
      if ((this.owner.phaseC & 3) == 1) {
         // Bit 8 is forced, so phaseB lands in 256–511: a write of 0x30 selects 0x130.
         this.owner.phaseB = value & 255 | 256;
      }

   }
}
