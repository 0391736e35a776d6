package emu.cpu;

/**
 * Register Slot D
 */
public final class Cr0Register extends RegisterValue {
  public final short getMsw() { return (short) value; }
  public final int getCr0() { return value; }
}
