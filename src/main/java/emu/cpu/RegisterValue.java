/*
 * Holds one 32-bit register value and offers 8-bit, 16-bit and 32-bit views of it; partial writes
 * keep the bits they do not touch. Many public methods are aliases for one of these operations.
 */
package emu.cpu;

/**
 * Register Value
 */
public class RegisterValue {
  int value;

  public final byte getLowByte() {
    return (byte) value;
  }
  public final byte getByte() { return getLowByte(); }
  public final byte getLow() { return getLowByte(); }
  public final byte read() { return getLowByte(); }

  public final void setLowByte(byte n) {
    // Precedence groups this as (value & ~0xFF) | (n & 0xFF); for example, 0x12345678 with 0x9A
    // becomes 0x1234569A.
    value = value & ~0xFF | n & 0xFF;
  }
  public final void setByte(byte n) { setLowByte(n); }
  public final void setLow(byte n) { setLowByte(n); }
  public final void set(byte n) { setLowByte(n); }
  public final void write(byte n) { setLowByte(n); }

  public final void setValue(int n) {
    value = n;
  }
  public final void setDword(int n) { setValue(n); }
  public final void set(int n) { setValue(n); }
  public final void write(int n) { setValue(n); }

  public final void setWord(short n) {
    // Keeps bits 16-31; n & 0xFFFF stops a negative short from sign-extending over them.
    value = value & 0xFFFF0000 | n & 0xFFFF;
  }
  public final void set(short n) { setWord(n); }
  public final void write(short n) { setWord(n); }

  /**
   * @return High byte of this slot
   */
  public final byte getHighByte() {
    // Signed: 0x0000F000 returns (byte) 0xF0, that is -16; getHighUnsignedByte gives the 0-255
    // form.
    return (byte) (value >> 8);
  }
  public final byte getHigh() { return getHighByte(); }

  public final void setHighByte(byte n) {
    // For example, 0x12345678 with 0xAB becomes 0x1234AB78.
    value = value & 0xFFFF00FF | (n & 0xFF) << 8;
  }
  public final void setHigh(byte n) { setHighByte(n); }

  public final void addWord(int n) {
    // Wraps within 16 bits and leaves bits 16-31 alone: 0x0001FFFF plus 1 gives 0x00010000.
    setWord((short) ((short) value + n));
  }
  public final void add(int n) { addWord(n); }
  public final void addAddr16(int n) { addWord(n); }

  public final int getLowUnsignedByte() {
    return value & 0xFF;
  }
  public final int getLowUnsigned() { return getLowUnsignedByte(); }
  public final int getUnsignedByte() { return getLowUnsignedByte(); }

  public final void addValue(int n) {
    // Full 32-bit arithmetic with Java int wraparound, so carries reach the upper bits.
    value = value + n;
  }
  public final void addDword(int n) { addValue(n); }

  public final int getHighUnsignedByte() {
    return (value >> 8) & 0xFF;
  }
  public final int getHighUnsigned() { return getHighUnsignedByte(); }

  public final void subWord(int n) {
    // Wraps within 16 bits; 0x00050000 minus 1 gives 0x0005FFFF.
    setWord((short) ((short) value - n));
  }
  public final void subtract(int n) { subWord(n); }
  public final void subAddr16(int n) { subWord(n); }

  public final short getWord() {
    return (short) value;
  }
  public final short readWord() { return getWord(); }

  public final void subValue(int n) {
    value = value - n;
  }
  public final void subDword(int n) { subValue(n); }

  public final int getUnsignedWord() {
    return value & 0xFFFF;
  }
  public final int getWordUnsigned() { return getUnsignedWord(); }
  public final int readAddr16() { return getUnsignedWord(); }

  public final int getValue() {
    return value;
  }
  public final int getDword() { return getValue(); }
  public final int readDword() { return getValue(); }
  public final int get() { return getValue(); }

  public final void incrementWord() {
    setWord((short) ((short) value + 1));
  }
  public final void increment() { incrementWord(); }
  public final void step() { incrementWord(); }

  public final void decrementWord() {
    // Uses the same 16-bit wrap as subWord, so the upper half never changes.
    setWord((short) ((short) value - 1));
  }
  public final void decrement() { decrementWord(); }

  public final void decrementValue() {
    // Decrements all 32 bits, unlike decrementWord.
    value--;
  }
  public final void decrementDword() { decrementValue(); }
}
