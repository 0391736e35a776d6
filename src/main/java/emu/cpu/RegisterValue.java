package emu.cpu;

/**
 * Register Value
 */
public class RegisterValue {
  int value;

  public final byte getLowByte() {
    return (byte) value;
  }

  public final void setLowByte(byte n) {
    // Replaces only bits 0-7; masking n with 0xFF keeps a negative byte's sign extension out of
    // the upper bits.
    value = value & ~0xFF | n & 0xFF;
  }

  public final void setValue(int n) {
    value = n;
  }

  public final void setWord(short n) {
    // Replaces bits 0-15 and keeps bits 16-31, e.g. value 0x12345678 with n 0xABCD gives
    // 0x1234ABCD.
    value = value & 0xFFFF0000 | n & 0xFFFF;
  }

  /**
   * @return High byte of this slot
   */
  public final byte getHighByte() {
    return (byte) (value >> 8);
  }

  public final void setHighByte(byte n) {
    value = value & 0xFFFF00FF | (n & 0xFF) << 8;
  }

  public final void addWord(int n) {
    // The sum wraps within 16 bits and the upper half stays unchanged: a low word of 0xFFFF plus 1
    // gives 0x0000.
    setWord((short) ((short) value + n));
  }

  public final int getLowUnsignedByte() {
    return value & 0xFF;
  }

  public final void addValue(int n) {
    value = value + n;
  }

  public final int getHighUnsignedByte() {
    return (value >> 8) & 0xFF;
  }

  public final void subWord(int n) {
    setWord((short) ((short) value - n));
  }

  public final short getWord() {
    return (short) value;
  }

  public final void subValue(int n) {
    value = value - n;
  }

  public final int getUnsignedWord() {
    return value & 0xFFFF;
  }

  public final int getValue() {
    return value;
  }

  public final void incrementWord() {
    setWord((short) ((short) value + 1));
  }

  public final void decrementWord() {
    setWord((short) ((short) value - 1));
  }

  public final void decrementValue() {
    value--;
  }
}
