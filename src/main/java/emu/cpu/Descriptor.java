/*
 * Wraps one 8-byte descriptor entry as two 32-bit halves, with dword1 as the upper half holding
 * the type, DPL and present bits. The 5-bit type is cached, and setType keeps it in step with
 * dword1. The predicates test the cached type, and the conversion methods reread the same halves
 * as a segment or gate descriptor.
 */
package emu.cpu;

/**
 * Descriptor
 */
public class Descriptor {
  protected int dword1;
  protected int dword2;
  protected int type;
  public Descriptor(int dword1, int dword2) {
    this.dword1 = dword1;
    this.dword2 = dword2;
    // Bits 8-12 of dword1; for example, 0x00409A00 gives 0x1A.
    this.type = (dword1 >> 8) & 0x1F;
  }
  public final void setType(int type) {
    this.type = type & 0x1F;
    // Clears bits 8-12 of dword1 and writes the new type there, so a later toSegmentDescriptor or
    // table write sees the change.
    this.dword1 = (this.type << 8) | (this.dword1 & ~0x1F00);
  }
  public final int getDword1() {
    return this.dword1;
  }
  /**
   * getType()
   */
  public final int getType() {
    return type;
  }
  public final boolean isCode() {
    return (type & 0x18) == 0x18;
  }
  public final boolean isSystem() {
    return (type & 0x10) == 0x00;
  }
  public final boolean isCodeConforming() {
    return (type & 0x1C) == 0x1C;
  }
  public final boolean isCodeNonConforming() {
    return (type & 0x1C) == 0x18;
  }
  public final boolean isDataExpandDown() {
    return (type & 0x1C) == 0x14;
  }
  public final boolean isDataWritable() {
    return (type & 0x1A) == 0x12;
  }
  public final boolean isInterruptGate() {
    return (type & 0x17) == 0x06;
  }
  public final int getDpl() {
    return (this.dword1 & 0x00006000) >> 13;
  }
  public final boolean isPresent() {
    return (this.dword1 & 0x00008000) != 0;
  }
  public final SegmentDescriptor toSegmentDescriptor() {
    return new SegmentDescriptor(this.dword1, this.dword2);
  }
  public final GateDescriptor toGateDescriptor() {
    return new GateDescriptor(this.dword1, this.dword2);
  }
}
