/*
 * Builds a status byte from the owner's console and busy state on each read, changing that state
 * as it goes; writes pass to writeParameter.
 */
package app.sound;

import app.memory.PortDevice;

final class StatusReadPort extends PortDevice {
   private DrawEngine owner;

   StatusReadPort(DrawEngine owner) {
      this.owner = owner;
   }

   @Override
   public final byte readByte(int address) {
      DrawEngine engine = this.owner;
      int level = -128;
      // lineCounter advances only while statusFlags is 0; for counter values 0–800 bit 6 of
      // lastByte flips on each read, and after that lastByte is cleared.
      if (engine.console.statusFlags == 0 && engine.console.lineCounter++ <= 800) {
         engine.console.lastByte ^= 64;
      } else {
         engine.console.lastByte = 0;
      }

      if (engine.busyCycles > 0) {
         --engine.busyCycles;
         level = -120;
      }

      // Base is 0x84, or 0x8C while busyCycles counts down. With statusFlags 0, no readLimit and
      // lastByte just flipped to 64, the result is 0xC4.
      byte flags = (byte)(level | 4);
      int combined = engine.readLimit != 0 ? (byte)(flags | 1) : flags;
      return (byte)(combined | engine.console.statusFlags | engine.console.lastByte);
   }

   @Override
   public final void writeByte(int address, byte value) {
      this.owner.writeParameter(value);
   }
}
