/*
 * Fetches 8-byte interrupt table entries by vector, checking each one against the table's base and
 * limit.
 */
package emu.cpu;

public final class InterruptDescriptorTable {
  long base;
  int limit;
  /**
   * getInterruptDescriptor
   */
  public final Descriptor getInterruptDescriptor(Cpu cpu, int vector) throws CpuException {
    if (vector * 8 + 7 > limit) {
      // For example, vector 0x21 needs a limit of at least 0x10F; otherwise the error code is
      // 0x10B.
      throw ExceptionPool.obtain(13, vector * 8 + 2 + 1);
    }
    int dword2 = cpu.readDword(base + vector * 8 + 0);
    int dword1 = cpu.readDword(base + vector * 8 + 4);
    return new Descriptor(dword1, dword2);
  }
  public final void setTable(long base, int limit) {
    this.base = base;
    this.limit = limit;
  }
}
