/*
 * Port handler holding three register bytes and two 12-byte pattern rows. init rewrites the rows
 * with parity bits through parityByte and parityWord, attach maps a MemoryPort and a
 * BankSelectPort, both built with this object, onto fixed ports, and setPosition stores an index
 * that init resets to 0.
 */
package app.sound;

import app.memory.MemoryBus;
import app.memory.MemoryMap;
import app.memory.PortHandler;

public final class DeviceSetup implements PortHandler {
   int position;
   public final byte[] registers = new byte[3];
   final byte[][] patterns;
   private final MemoryPort sweepUnit;
   private final BankSelectPort noiseUnit;

   public DeviceSetup() {
      // Only index 1 starts non-zero, as 0xE3.
      this.registers[1] = -29;
      this.patterns = new byte[][]{{127, 18, -9, 62, -36, 127, -1, -65, 127, 127, 73, -104}, {-113, -128, 0, 0, 0, 0, 0, 0, 0, 0, -2, 0}};
      this.sweepUnit = new MemoryPort(this);
      this.noiseUnit = new BankSelectPort(this);
   }

   // Sets the given bit so that the byte has an even number of set bits.
   private static byte parityByte(byte value, int bit) {
      // Counts only bits 0–7 other than the chosen one. An odd count ORs the bit in, and an even
      // count returns the value as given, so a bit already set stays set. Example: 62 with bit 7
      // has five set bits and becomes 190, stored as -66.
      int count = 0;

      for(int i = 0; i < 8; ++i) {
         if (i != bit && (1 << i & value) != 0) {
            ++count;
         }
      }

      return (count & 1) != 0 ? (byte)(1 << bit | value) : value;
   }

   // Sets bit 14 so that the word has an even number of set bits.
   private static short parityWord(short value) {
      // Same counting over bits 0–15 except 14. Example: -129 is 0xFF7F, whose other set bits
      // number 14, so it comes back unchanged.
      int count = 0;

      for(int i = 0; i < 16; ++i) {
         if (i != 14 && (1 << i & value) != 0) {
            ++count;
         }
      }

      return (count & 1) != 0 ? (short)(value | 1 << 14) : value;
   }

   @Override
   public final boolean init(int address) {
      this.position = 0;
      // Indices 5 and 6 hold one word, low byte first, and are filled below; the other bytes are
      // recomputed one by one, and row 1's last two are set directly.
      this.patterns[0][0] = parityByte((byte)127, 0);
      this.patterns[0][1] = parityByte((byte)18, 4);
      this.patterns[0][2] = parityByte((byte)-9, 7);
      this.patterns[0][3] = parityByte((byte)62, 7);
      this.patterns[0][4] = parityByte((byte)-36, 7);
      this.patterns[0][7] = parityByte((byte)-65, 7);
      this.patterns[0][8] = parityByte((byte)127, 7);
      this.patterns[0][9] = parityByte((byte)127, 7);
      this.patterns[0][10] = parityByte((byte)73, 7);
      this.patterns[0][11] = parityByte((byte)-104, 7);
      this.patterns[1][0] = parityByte((byte)-113, 0);
      this.patterns[1][1] = parityByte((byte)-128, 4);
      this.patterns[1][2] = parityByte((byte)0, 7);
      this.patterns[1][3] = parityByte((byte)0, 7);
      this.patterns[1][4] = parityByte((byte)0, 7);
      this.patterns[1][7] = parityByte((byte)0, 7);
      this.patterns[1][8] = parityByte((byte)0, 7);
      this.patterns[1][9] = parityByte((byte)0, 7);
      this.patterns[1][10] = -2;
      this.patterns[1][11] = 0;
      short word = parityWord((short)-129);
      this.patterns[0][5] = (byte)word;
      // The casts keep single bytes: -129 gives 127 and -1, the values the row started with.
      this.patterns[0][6] = (byte)(word >> 8);
      word = parityWord((short)0);
      this.patterns[1][5] = (byte)word;
      this.patterns[1][6] = (byte)(word >> 8);
      return true;
   }

   @Override
   public final boolean attach(MemoryBus bus, MemoryMap map) {
      // Twelve ports 256 apart, 33822 through 36638, share the one MemoryPort; the BankSelectPort
      // follows at 36639 and also takes 61686.
      for(int i = 0; i < 12; ++i) {
         bus.mapPort(33822 + (i << 8), this.sweepUnit);
      }

      bus.mapPort(36639, this.noiseUnit);
      bus.mapPort(61686, this.noiseUnit);
      return true;
   }

   public final void setPosition(int position) {
      this.position = position;
   }
}
