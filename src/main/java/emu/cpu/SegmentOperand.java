/*
 * Represents one instruction operand, which is a CPU register slot when register is not -1 and
 * otherwise memory at the linear address held in address. Handlers read and write it in byte, word
 * or dword width. The memory-only accessors for multi-part operands work at address and address+2
 * and raise #UD when a register is selected.
 */
package emu.cpu;

/**
 * Segment Operand
 */
public final class SegmentOperand {
  /**
   * Slot index into cpu.registers, or -1 for a memory operand.
   */
  private int register;
  int segment;
  /**
   * Reset to 0 by select and increased by advance.
   */
  int offset;
  // Used when "register==-1"
  long address;
  private OperandContext context;
  public SegmentOperand(OperandContext context) {
    this.context = context;
  }
  public final byte readByte() throws CpuException {
    // Byte forms map slots 4-7 to the high byte of registers 0-3, the same mapping
    // RegisterAccessor uses.
    return register != -1
      ? (register < 4
        ? (byte) context.cpu.registers[register & 3].value
        : context.cpu.registers[register & 3].getHighByte())
      : context.cpu.readByte(address);
  }
  public final byte getByte() throws CpuException { return readByte(); }
  public final void writeByte(byte value) throws CpuException {
    if (register != -1) {
      if (register < 4) {
        context.cpu.registers[register & 3].setLowByte(value);
      } else {
        context.cpu.registers[register & 3].setHighByte(value);
      }
    } else {
      context.cpu.writeByte(address, value);
    }
  }
  public final void setByte(byte value) throws CpuException { writeByte(value); }
  public final void write(byte value) throws CpuException { writeByte(value); }
  // select a register slot.
  public final void select(int slot) {
    // Leaves address as it was, so select(-1) makes later accesses use the stored address.
    this.register = slot;
    this.offset = 0;
  }
  public final void writeWord(short word) throws CpuException {
    if (register != -1) {
      context.cpu.registers[register].setWord(word);
    } else {
      context.cpu.writeWord(address, word);
    }
  }
  public final void write(short word) throws CpuException { writeWord(word); }
  public final void setWord(short word) throws CpuException { writeWord(word); }
  public final int readUnsignedByte() throws CpuException {
    return register != -1
      ? (register < 4
        ? context.cpu.registers[register & 3].value & 0xFF
        : context.cpu.registers[register & 3].getHighByte() & 0xFF)
      : context.cpu.readByte(address) & 0xFF;
  }
  public final void writeDword(int dword) throws CpuException {
    if (register != -1) {
      context.cpu.registers[register].value = dword;
    } else {
      context.cpu.writeDword(address, dword);
    }
  }
  public final void writeValue(int dword) throws CpuException { writeDword(dword); }
  public final void writeMemoryLowWord(short word) throws CpuException {
    if (register != -1) {
      // Memory-only: a register operand raises #UD (vector 6), and the other memory-only accessors
      // below check the same way.
      throw ExceptionPool.obtain(6, 0);
    }
    context.cpu.writeWord(address + 0, word);
  }
  public final short readWord() throws CpuException {
    return register != -1
      ? (short) context.cpu.registers[register].value
      : context.cpu.readWord(address);
  }
  public final short read() throws CpuException { return readWord(); }
  public final short getWord() throws CpuException { return readWord(); }
  public final short readWordValue() throws CpuException { return readWord(); }
  public final void writeMemoryHighDword(int dword) throws CpuException {
    if (register != -1) {
      throw ExceptionPool.obtain(6, 0);
    }
    // Offset 2 follows the 16-bit part, so a 6-byte operand is a word at +0 and a dword at +2, as
    // DescriptorTable.storeTableRegister writes it.
    context.cpu.writeDword(address + 2, dword);
  }
  public final short readMemoryHighWord() throws CpuException {
    if (register != -1) {
      throw ExceptionPool.obtain(6, 0);
    }
    // Reads the 16 bits after the low word, for example the upper half of a 32-bit memory value.
    return context.cpu.readWord(address + 2);
  }
  public final void advance(int n) {
    // Moves offset and address together, so memory accesses step through consecutive bytes; a
    // register operand uses neither field.
    this.offset += n;
    this.address += n;
  }
  public final void addOffset(int n) { advance(n); }
  public final int readUnsignedWord() throws CpuException {
    // Zero-extends, so register value 0x1234FFFF and memory word 0xFFFF both give 65535.
    return (register != -1
      ? context.cpu.registers[register].value
      : context.cpu.readWord(address)) & 0xFFFF;
  }
  public final int readMemoryLowUnsignedWord() throws CpuException {
    if (register != -1) {
      throw ExceptionPool.obtain(6, 0);
    }
    return context.cpu.readWord(address + 0) & 0xFFFF;
  }
  public final int readDword() throws CpuException {
    // Register forms read the slot directly; memory forms go through the Cpu's read methods, which
    // can throw CpuException.
    return register != -1
      ? context.cpu.registers[register].value
      : context.cpu.readDword(address);
  }
  public final int getDword() throws CpuException { return readDword(); }
  public final int readDwordValue() throws CpuException { return readDword(); }
  public final int readValue() throws CpuException { return readDword(); }
  public final int readMemoryHighDword() throws CpuException {
    if (register != -1) {
      throw ExceptionPool.obtain(6, 0);
    }
    return context.cpu.readDword(address + 2);
  }
  public final boolean isRegister() {
    return register != -1;
  }
  public final int getOffset() {
    return this.offset;
  }
}
