/*
 * Byte store filled from a file at construction and addressed through page, bank and half
 * selectors. HighPort and LowPort set pageSelect and bankSelect, setHalf sets the half flag and
 * the current offset, and every read and write computes its index through addressOf.
 */
package app.sound;

import java.io.FileInputStream;

public final class ChipMemory {
   private boolean fixedBank;
   private int bankIndex;
   private byte bankSelect;
   private byte pageSelect;
   final HighPort highPort;
   final LowPort lowPort;
   final CommandPort2 linePort;
   final DataPort2 patternPort;
   final byte[] memory;

   public ChipMemory(String path) {
      this.memory = new byte[1054720];

      try {
         FileInputStream stream = new FileInputStream(path);
         // File layout: 2048 bytes at 0, then up to 4096 bytes at 2048, the region used while
         // bankSelect is 0.
         stream.read(this.memory, 0, 2048);
         stream.read(this.memory, 2048, 4096);

         // Only indices whose low byte is 32–127 get a 32-byte block at (i << 5) + 6144; the rest
         // stay zero.
         for(int i = 8448; i < 31999; ++i) {
            if ((i & 255) < 128 && (i & 255) >= 32) {
               stream.read(this.memory, (i << 5) + 6144, 32);
            }
         }

         stream.close();
      } catch (Exception e) {
         // On failure the trace is printed and construction goes on with whatever was already
         // read.
         e.printStackTrace();
      }

      this.fixedBank = true;
      this.bankIndex = 0;
      this.bankSelect = 0;
      this.pageSelect = 0;
      this.highPort = new HighPort(this);
      this.lowPort = new LowPort(this);
      this.linePort = new CommandPort2(this);
      this.patternPort = new DataPort2(this);
   }

   private int addressOf(int offset) {
      // With bankSelect 0 an entry is 16 bytes at 2048 + page * 16. Otherwise block i = ((page +
      // 32) & 127) << 8 | (bank & 127), the same i the constructor loaded: page 0 and bank 65 give
      // i = 8257 and address 270368 + offset, plus 16 when fixedBank is false.
      return this.bankSelect == 0 ? ((this.pageSelect & 255) << 4) + 2048 + offset : (((this.pageSelect + 32 & 127) << 8 | this.bankSelect & 127) << 5) + offset + (this.fixedBank ? 6144 : 6160);
   }

   public final byte readCurrent() {
      return this.memory[this.addressOf(this.bankIndex)];
   }

   public final byte readPattern(int address) {
      return this.memory[this.addressOf(address)];
   }

   public final void setCodeHigh(byte value) {
      this.pageSelect = value;
   }

   public final void writePattern(int address, byte value) {
      this.memory[this.addressOf(address)] = value;
   }

   public final void setCodeLow(byte value) {
      this.bankSelect = value;
   }

   public final void setHalf(byte value) {
      // Bit 5 picks the half, and bits 0–4 give the offset used by readCurrent and writeCurrent.
      this.fixedBank = (value & 32) != 0;
      this.bankIndex = value & 31;
   }

   public final void writeCurrent(byte value) {
      this.memory[this.addressOf(this.bankIndex)] = value;
   }
}
