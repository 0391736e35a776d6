/*
 * Base class for the segment-like registers. It caches the selector and the base, limit, type,
 * size and privilege, taken either from a descriptor or from real-mode rules. Subclasses define
 * address conversion and reset, and toAddress, toLinear and addressOf forward to toLinearAddress.
 */
package emu.cpu;

public abstract class SegmentState {
  protected short selector;  // Segment selector
  protected long base;
  protected long limit;
  protected int type;
  protected boolean big;
  private int privilegeLevel;
  private boolean present;
  protected final Cpu cpu;
  public SegmentState(Cpu cpu) {
    this.cpu = cpu;
  }
  public abstract long toLinearAddress(int n) throws CpuException;
  public final long toAddress(int n) throws CpuException { return toLinearAddress(n); }
  public final long toLinear(int n) throws CpuException { return toLinearAddress(n); }
  public final long addressOf(int n) throws CpuException { return toLinearAddress(n); }
  public abstract void reset();
  /**
   * loadRealMode()
   */
  protected void loadRealMode(short value) {
    this.selector = value;
    // Masking first makes the selector unsigned, so 0xF000 gives base 0xF0000 rather than a
    // negative value; type is left as it was.
    this.base = (value & 0xFFFF) << 4;
    this.limit = 0xFFFF;
    this.privilegeLevel = 3;
    this.present = true;
    this.big = false;
  }
  /**
   * loadSegment()
   */
  protected final void loadSegment(short selector, long base, int type) {
    this.selector = selector;
    this.base = base;
    this.limit = 0xFFFF;
    this.type = type;
    // Differs from loadRealMode by taking an explicit base and type and by setting privilege level
    // 0.
    this.privilegeLevel = 0;
    this.present = true;
    this.big = false;
  }
  /**
   * loadDescriptor()
   */
  final void loadDescriptor(short selector, SegmentDescriptor descriptor) {
    this.selector = selector;
    this.base = descriptor.getBase();
    this.limit = descriptor.getLimit();
    this.type = descriptor.getType();
    this.privilegeLevel = descriptor.getDpl();
    this.present = descriptor.isPresent();
    this.big = descriptor.isBig();
  }
  /**
   * getSelector()
   */
  public final short getSelector() {
    return selector;
  }
  public final short getValue() { return getSelector(); }
  /**
   * setBaseFromSelector()
   */
  final void setBaseFromSelector(short selector) {
    this.selector = selector;
    // Changes only selector and base; limit, type, privilege and size stay as set by the last
    // load.
    this.base = (selector & 0xFFFF) << 4;
  }
  /**
   * getLimit()
   */
  public final long getLimit() {
    return limit;
  }
  /**
   * isBig()
   */
  public boolean isBig() {
    // Subclasses may override this; LoadTaskRegister derives it from type rather than from big.
    return this.big;
  }
  public final boolean is32Bit() { return isBig(); }
}
