/*
 * Loads the task register from a selector after setting type bit 1 of its descriptor and writing
 * that descriptor back to its table. Also answers I/O port permission queries from the task
 * segment's bitmap.
 */
package emu.cpu;

/**
 * LoadTaskRegister()
 */
public final class LoadTaskRegister extends SegmentState {
  public LoadTaskRegister(Cpu cpu) { super(cpu); }
  public static void execute(Cpu cpu) throws CpuException {
    if (cpu.isVirtual8086Mode()) {
      throw ExceptionPool.obtain(13, 0);
    } else {
      short selector = cpu.operandContext.operand.readWord();
      if (selector == 0) {
        throw ExceptionPool.obtain(13, 0);
      }
      Descriptor found = cpu.lookupDescriptor(selector);
      SegmentDescriptor descriptor = found == null ? null : found.toSegmentDescriptor();
      if (descriptor == null) {
        throw ExceptionPool.obtain(13, selector & 0xFFFC);
      }
      // Types 1 and 9 become 3 and 11 by setting type bit 1; any other type, including 3 or 11,
      // raises #GP.
      if (descriptor.getType() == 1) {
        descriptor.setType(3);
      } else if (descriptor.getType() == 9) {
        descriptor.setType(11);
      } else {
        throw ExceptionPool.obtain(13, selector & 0xFFFC);
      }
      // The type change exists only on this copy, so a non-present descriptor leaves the table
      // untouched.
      if (!descriptor.isPresent()) {
        throw ExceptionPool.obtain(11, selector & 0xFFFC);
      }
      cpu.writeDescriptor(selector, descriptor);
      cpu.tr.loadDescriptor(selector, descriptor);
    }
  }
  @Override
  public final long toLinearAddress(int n) {
    return this.base + n;
  }
  @Override
  public final void reset() {}
  public final boolean isIoPermitted(int portNumber) throws CpuException {
    if (!isBig()) {
      return false;
    } else {
      // The 16-bit bitmap offset sits at byte 102 of the segment. For example, port 0x3F8 with
      // offset 0x68 tests bit 0 of byte 0xE7.
      int ioMapBase = cpu.readWord(this.base + 102) & 0xFFFF;
      int addr = ioMapBase + (portNumber >> 3);
      if (addr > this.limit) {
        return false;
      } else {
        // A clear bit permits the port; a bitmap byte past limit denies it.
        return ((cpu.readByte(this.base + addr) & (1 << (portNumber & 7))) == 0);
      }
    }
  }
  @Override
  public final boolean isBig() {
    return this.type >= 8;
  }
  public final short readBaseWord() throws CpuException {
    return cpu.readWord(this.base + 0);
  }
}
