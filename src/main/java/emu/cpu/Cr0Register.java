/*
 * Reads control register 0 whole or as its low 16-bit half.
 */
package emu.cpu;

/**
 * Control register 0
 */
public final class Cr0Register extends RegisterValue {
  public final short getMsw() { return (short) value; }
  public final int getCr0() { return value; }
}
