/*
 * Forwards each written byte to ChipMemory.setCodeLow; a zero there switches addressOf to its
 * 16-byte table.
 */
package app.sound;

import app.memory.PortDevice;

final class LowPort extends PortDevice {
   private ChipMemory owner;

   LowPort(ChipMemory owner) {
      this.owner = owner;
   }

   @Override
   public final void writeByte(int address, byte value) {
      this.owner.setCodeLow(value);
   }
}
