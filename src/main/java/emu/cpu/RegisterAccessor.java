/*
 * Reads and writes the CPU register chosen by index in byte, word, dword or segment form, for
 * instruction handlers that share one OperandContext.
 */
package emu.cpu;

public final class RegisterAccessor {
  // Register index
  public int index;
  // The same field under the names the handlers read; decodeModRm sets all of them together.
  public int regNumber, opExt, reg, group;
  private OperandContext context;
  public RegisterAccessor(OperandContext context) {
    this.context = context;
  }
  public final byte readByte() {
    // Byte indexes 0-3 use the low byte of registers 0-3, and 4-7 use the high byte of registers
    // 0-3; for example, index 5 reads bits 8-15 of registers[1].
    return index < 4
      ? (byte) context.cpu.registers[index & 3].value
      : context.cpu.registers[index & 3].getHighByte();
  }
  public final byte getByte() { return readByte(); }
  public final byte read() { return readByte(); }
  public final void writeByte(byte value) {
    if (index < 4) {
      context.cpu.registers[index & 3].setLowByte(value);
    } else {
      context.cpu.registers[index & 3].setHighByte(value);
    }
  }
  public final void setByte(byte value) { writeByte(value); }
  public final void write(byte value) { writeByte(value); }
  public final void writeDword(int dword) {
    // The word and dword forms use index directly, so index must lie within the register array.
    context.cpu.registers[index].value = dword;
  }
  public final void setDword(int dword) { writeDword(dword); }
  public final void writeWord(short word) {
    context.cpu.registers[index].setWord(word);
  }
  public final void write(short word) { writeWord(word); }
  public final void setWord(short word) { writeWord(word); }
  public final short readWord() {
    return (short) context.cpu.registers[index].value;
  }
  public final short readValue() { return readWord(); }
  public final short getWord() { return readWord(); }
  public final void writeSegment(short value) throws CpuException {
    // Index 1 and any index above 5 raise #UD (vector 6).
    switch (index) {
      case 0: context.cpu.loadEs(value); break;
      case 2: context.cpu.loadSs(value); break;
      case 3: context.cpu.loadDs(value); break;
      case 4: context.cpu.loadFs(value); break;
      case 5: context.cpu.loadGs(value); break;
      default:
        throw ExceptionPool.obtain(6, 0);
    }
  }
  public final int readDword() {
    return context.cpu.registers[index].value;
  }
  public final short readSegmentSelector() {
    // Unlike writeSegment, accepts any index valid for cpu.segments, including 1.
    return context.cpu.segments[index].getSelector();
  }
}
