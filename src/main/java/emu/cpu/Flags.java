/*
 * Holds EFLAGS in three fields (arithmetic status bits, the direction bit and system bits) and
 * rebuilds the full value on every read, always with bit 1 set. The static methods carry out the
 * flag instructions against a Cpu's flags, its stack and AH (the high byte of registers[0]). Many
 * instance methods are aliases that forward to one getter or setter. setFlags and setEflags split
 * a value into the three fields by mask, while each masked setter changes only one field.
 */
package emu.cpu;

/**
 * Flags
 */
public final class Flags {
  /**
   * Holds only bits within 0x8D5, which are exactly the bits tested by isCarry, isParity,
   * isAuxCarry, isZero, isSign and isOverflow.
   */
  private int arithmeticFlags;
  private int directionFlags;
  /**
   * Holds the interrupt enable bit (0x200), IOPL (0x3000) and the virtual-8086 bit (0x20000).
   */
  private int systemFlags;
  /**
   * Push Flags.
   */
  public static void pushFlags(Cpu cpu) throws CpuException {
    // Pushes the 16-bit flags, unless in V86 mode with IOPL below 3, which raises exception
    // 13.
    if (cpu.isVirtual8086Mode() && cpu.flags.getIopl() < 3) {
      throw ExceptionPool.obtain(13, 0);
    } else {
      // pushWord stores the 16-bit view, so no bit above 15 is pushed.
      cpu.pushWord(cpu.flags.getFlags());
    }
  }
  /**
   * Pop Flags
   */
  public static void popFlags(Cpu cpu) throws CpuException {
    // When getCpl is nonzero, the popped value cannot change IOPL (bits 12-13).
    if (!cpu.isVirtual8086Mode()) {
      short word = cpu.popWord();
      if (cpu.getCpl() != 0) {
        word = (short) ((word & ~0x3000) | (cpu.flags.getFlags() & 0x3000));
      }
      cpu.flags.setFlags(word);
    } else {
      // Virtual-8086 mode requires IOPL 3, and the popped IOPL bits are discarded.
      if (cpu.flags.getIopl() != 3) {
        throw ExceptionPool.obtain(13, 0);
      }
      short word = (short) ((cpu.popWord() & ~0x3000) | (cpu.flags.getFlags() & 0x3000));
      cpu.flags.setFlags(word);
    }
  }
  /**
   * Load flags
   */
  public static void loadFlags(Cpu cpu) {
    // AH supplies bits 0-7 masked to 0xD5, and OF (0x800) is carried over because AH has no bit
    // 11. For example, AH=0xFF with OF set gives 0x8D5.
    cpu.flags.arithmeticFlags =
       ((cpu.registers[0].getHighByte() & 0xFF) & 0x8D5)
      | (cpu.flags.arithmeticFlags & 0x800);
  }
  /**
   * Store flags
   */
  public static void storeFlags(Cpu cpu) {
    // The byte cast drops OF and bit 1 is forced on; for example, CF and ZF set gives AH=0x43.
    cpu.registers[0].setHighByte((byte) (cpu.flags.arithmeticFlags | 2));
  }
  /**
   * Complement carry flag
   */
  public static void complementCarry(Cpu cpu) {
    if (cpu.flags.isCarry()) {
      cpu.flags.clearCarryFlag();
    } else {
      cpu.flags.setCarryFlag();
    }
  }
  /**
   * Clear carry flag
   */
  public static void clearCarry(Cpu cpu) {
    cpu.flags.clearCarryFlag();
  }
  /**
   * Set carry flag
   */
  public static void setCarry(Cpu cpu) {
    cpu.flags.setCarryFlag();
  }
  /**
   * Clear interrupt flag
   */
  public static void clearInterrupt(Cpu cpu) {
    cpu.flags.systemFlags &= ~0x200;
  }
  /**
   * Set interrupt flag
   */
  public static void setInterrupt(Cpu cpu) {
    cpu.flags.systemFlags |= 0x200;
    // Of the flag setters shown, only this one sets skipInterrupt.
    cpu.skipInterrupt = true;
  }
  /**
   * Clear Direction
   */
  public static void clearDirection(Cpu cpu) {
    cpu.flags.directionFlags &= ~0x400;
  }
  /**
   * Set Direction
   */
  public static void setDirection(Cpu cpu) {
    cpu.flags.directionFlags |= 0x400;
  }
  public final short getFlags() {
    return (short) (arithmeticFlags | directionFlags | systemFlags | 2);
  }
  public final short get() { return getFlags(); }
  // 0000 1000 1101 0101
  // 0000 0100 0000 0000
  // 0010 0111 0111 0011 0000 0000
  public final void setFlags(int n) {
    // Only the low 16 bits count, so the upper half of systemFlags is kept and only bits 0x7300 of
    // n reach it.
    n = n & 0xFFFF;
    arithmeticFlags = n & 0x8D5;
    directionFlags = n & 0x400;
    systemFlags = (systemFlags & 0xFFFF0000) | (n & 0x277300);
  }
  public final void setMaskedFlags(int n, int mask) {
    // Changes just the masked bits of arithmeticFlags; for example, n=0x40 with mask=0x41 sets ZF
    // and clears CF.
    this.arithmeticFlags &= ~mask;
    this.arithmeticFlags |= n & mask;
  }
  public final void setFlagBits(int n, int mask) { setMaskedFlags(n, mask); }
  public final void setFlag(int n, int mask) { setMaskedFlags(n, mask); }
  public final void setArithFlags(int n, int mask) { setMaskedFlags(n, mask); }
  public final void setMasked(int n, int mask) { setMaskedFlags(n, mask); }
  public final void setFlags(int n, int mask) { setMaskedFlags(n, mask); }
  public final int getEflags() {
    return (arithmeticFlags | directionFlags | systemFlags | 2);
  }
  public final int getValue() { return getEflags(); }
  /**
   * Unlike setFlags, this replaces all three fields, including system bits above bit 15 such as
   * 0x20000.
   */
  public final void setEflags(int n) {
    arithmeticFlags = n & 0x8D5;
    directionFlags = n & 0x00000400;
    systemFlags = n & 0x00277300;
  }
  public final void setValue(int n) { setEflags(n); }
  public final void setMaskedSystemFlags(int n, int mask) {
    // Changes just the masked bits of systemFlags and leaves the other two fields alone.
    this.systemFlags &= ~mask;
    this.systemFlags |= n & mask;
  }
  public final void updateEflags(int n, int mask) { setMaskedSystemFlags(n, mask); }
  public final boolean isCarry() {
    return (arithmeticFlags & 1) == 1;
  }
  public final boolean isParity() {
    return (arithmeticFlags & 4) == 4;
  }
  public final boolean isAuxCarry() {
    return (arithmeticFlags & 16) == 16;
  }
  public final boolean isZero() {
    return (arithmeticFlags & 64) == 64;
  }
  public final boolean isSign() {
    return (arithmeticFlags & 128) == 128;
  }
  public final boolean isOverflow() {
    return (arithmeticFlags & 2048) == 2048;
  }
  public final boolean isDirection() {
    return (directionFlags & 1024) == 1024;
  }
  // True when DF is clear, that is when string operations step upward.
  public final boolean isForward() { return !isDirection(); }
  public final boolean isInterruptEnabled() {
    return (systemFlags & 512) == 512;
  }
  public final boolean isVirtual8086() {
    return (systemFlags & 131072) == 131072;
  }
  public final int getIopl() {
    // Returns bits 12-13 as a value from 0 to 3; for example, systemFlags 0x3200 gives 3.
    return (systemFlags & 12288) >> 12;
  }
  public final void setCarryFlag() {
    this.arithmeticFlags |= 1;
  }
  public final void setCarry() { setCarryFlag(); }
  public final void clearCarryFlag() {
    this.arithmeticFlags &= ~1;
  }
  public final void clearCarry() { clearCarryFlag(); }
  public final void setZeroFlag() {
    this.arithmeticFlags |= 64;
  }
  public final void setZero() { setZeroFlag(); }
  public final void clearZeroFlag() {
    this.arithmeticFlags &= ~64;
  }
  public final void clearZero() { clearZeroFlag(); }
  public final int getCarryBit() {
    return arithmeticFlags & 1;
  }
  public final int getCarry() { return getCarryBit(); }
}
