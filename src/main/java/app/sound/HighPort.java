/*
 * Forwards each written byte to ChipMemory.setCodeHigh, which sets the page selector that
 * addressOf uses.
 */
package app.sound;

import app.memory.PortDevice;

final class HighPort extends PortDevice {
   private ChipMemory owner;

   HighPort(ChipMemory owner) {
      this.owner = owner;
   }

   @Override
   public final void writeByte(int address, byte value) {
      this.owner.setCodeHigh(value);
   }
}
