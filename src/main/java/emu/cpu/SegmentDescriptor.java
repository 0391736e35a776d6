/*
 * Decodes a segment entry's 32-bit base and limit from the descriptor halves, applying 4 KB
 * granularity when bit 23 of dword1 is set.
 */
package emu.cpu;

public final class SegmentDescriptor extends Descriptor {
  private long base;
  private long limit;
  SegmentDescriptor(int dword1, int dword2) {
    super(dword1, dword2);
    this.base = (dword1 & 0xFF) << 16 | (dword2 >> 16) & 0xFFFF | (dword1 & 0xFF000000L);
    this.limit = (dword1 & 0xF0000) | (dword2 & 0xFFFF);
    if ((dword1 & 0x800000) != 0) {
      // For example, a raw limit of 0xFFFFF becomes 0xFFFFFFFF; expand-down segments skip the
      // 0xFFF fill.
      this.limit <<= 12;
      if (!isDataExpandDown()) {
        this.limit |= 0xFFFL;
      }
    }
  }
  public final long getBase() {
    return this.base;
  }
  public final long getLimit() {
    return this.limit;
  }
  public final boolean isBig() {
    return (dword1 & 0x400000) != 0;
  }
}
