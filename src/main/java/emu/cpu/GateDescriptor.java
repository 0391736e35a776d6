/*
 * Reads a gate entry's target selector and its 32-bit offset from the two descriptor halves.
 */
package emu.cpu;

public final class GateDescriptor extends Descriptor {
  private short selector;
  private int offset;
  GateDescriptor(int dword1, int dword2) {
    super(dword1, dword2);
    this.selector = (short) (dword2 >> 16);
    // For example, dword1=0x00408E00 and dword2=0x00081234 give offset 0x00401234 and selector
    // 0x0008.
    this.offset = (dword1 & 0xFFFF0000) | (dword2 & 0xFFFF);
  }
  public final short getSelector() {
    return this.selector;
  }
  public final int getOffset() {
    return this.offset;
  }
  public final boolean is386Gate() {
    return type >= 8;
  }
}
