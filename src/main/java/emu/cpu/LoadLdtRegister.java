/*
 * Loads the local descriptor table register from a selector read through the operand, after
 * checking the CPU mode and the descriptor that the lookup returns.
 */
package emu.cpu;

public final class LoadLdtRegister extends SegmentState {
  public LoadLdtRegister(Cpu cpu) { super(cpu); }
  public static void execute(Cpu cpu) throws CpuException {
    if (cpu.isVirtual8086Mode()) {
      throw ExceptionPool.obtain(13, 0);
    } else {
      short selector = cpu.operandContext.operand.readWord();
      Descriptor found = cpu.lookupDescriptor(selector);
      SegmentDescriptor descriptor = found == null ? null : found.toSegmentDescriptor();
      if (descriptor == null) {
        throw ExceptionPool.obtain(13, selector & 0xFFFC);
      }
      // A null selector skips the type and present checks, but the lookup above must still return
      // a descriptor.
      if (selector != 0) {
        if (descriptor.getType() != 2) {
          throw ExceptionPool.obtain(13, selector & 0xFFFC);
        }
        if (!descriptor.isPresent()) {
          throw ExceptionPool.obtain(11, selector & 0xFFFC);
        }
      }
      cpu.ldtr.loadDescriptor(selector, descriptor);
    }
  }
  @Override
  public final long toLinearAddress(int n) {
    // Ignores n; the int literal 0xFFFFFFFF is -1, so the long result is -1.
    return 0xFFFFFFFF;
  }
  @Override
  public final void reset() {}
}
