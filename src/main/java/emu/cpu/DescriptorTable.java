/*
 * Holds a descriptor table's linear base and byte limit, and reads or writes 8-byte entries
 * through the Cpu's memory methods. Entries are indexed by the selector with its low three bits
 * cleared, and each access first checks that the whole entry lies within limit.
 */
package emu.cpu;

public final class DescriptorTable {
  long base;
  int limit;
  public static void storeTableRegister(Cpu cpu) throws CpuException {
    // Writes a 6-byte image at the operand: the 16-bit limit, then the base at offset 2 with its
    // top byte stored as zero.
    cpu.operandContext.operand.writeMemoryLowWord((short) cpu.gdt.limit);
    cpu.operandContext.operand.writeMemoryHighDword((int) (cpu.gdt.base & 0xFFFFFF));
  }
  final Descriptor getDescriptor(Cpu cpu, short selector) throws CpuException {
    Descriptor result;
    // For example, selector 0x001B gives offset 0x18, which needs a limit of at least 0x1F.
    if ((selector & 0xFFF8) + 7 > limit) {
      System.err.println(String.format("getDescriptor() failed. (selector=0x%04x)", selector & 0xFFF8));
      result = null;
    } else {
      // The lower dword goes into dword2 and the upper one into dword1, matching Descriptor's
      // layout.
      int dword2 = cpu.readDword(base + (selector & 0xFFF8) + 0);
      int dword1 = cpu.readDword(base + (selector & 0xFFF8) + 4);
      result = new Descriptor(dword1, dword2);
    }
    return result;
  }
  public final void setTable(long base, int limit) {
    this.base = base;
    this.limit = limit;
  }
  /**
   * setDescriptor
   */
  final void setDescriptor(Cpu cpu, short selector, Descriptor descriptor) throws CpuException {
    // Unlike getDescriptor, an out-of-range write raises -1 (Shutdown) instead of returning null.
    if ((selector & 0xFFF8) + 7 > limit) {
      throw ExceptionPool.obtain(-1, 0);
    }
    cpu.writeDword(base + (selector & 0xFFF8) + 0, descriptor.dword2);
    cpu.writeDword(base + (selector & 0xFFF8) + 4, descriptor.dword1);
  }
  public final boolean containsSelector(short selector) {
    return (selector & 0xFFF8) + 7 <= limit;
  }
}
