/*
 * Translates linear addresses through a two-level page directory and page table. It raises vector
 * 14 and records faultAddress when an entry is not present or when a level-3 access reaches an
 * entry with bit 2 clear.
 */
package emu.cpu;

final class PagingAddressTranslator implements AddressTranslator {
  private MemoryAccess memory;
  PagingAddressTranslator(MemoryAccess memory) {
    this.memory = memory;
  }
  @Override
  public final long translate(int privilegeLevel, long linearAddress) throws CpuException {
    int pageDirectoryEntry = memory.region.readDword(
      memory.cr3 + ((linearAddress >>> 20) & 0x00000FFCL));
    if ((pageDirectoryEntry & 1) == 0) {
      System.err.println("PDE.P=0");
      memory.faultAddress = linearAddress;
      throw ExceptionPool.obtain(14, 1);
    }
    if (privilegeLevel == 3 && (pageDirectoryEntry & 4) == 0) {
      System.err.println("CPL=3 && PDE.U/S=0");
      memory.faultAddress = linearAddress;
      throw ExceptionPool.obtain(14, 4);
    }
    int pageTableEntry = memory.bus.readDword(
      (pageDirectoryEntry & 0xFFFFF000L) + ((linearAddress >>> 10) & 0x00000FFCL));
    if ((pageTableEntry & 1) == 0) {
      System.err.println("PTE.P=0");
      memory.faultAddress = linearAddress;
      throw ExceptionPool.obtain(14, 1);
    }
    if (privilegeLevel == 3 && (pageTableEntry & 4) == 0) {
      System.err.println("CPL=3 && PTE.U/S=0");
      memory.faultAddress = linearAddress;
      throw ExceptionPool.obtain(14, 4);
    }
    // The low 12 bits pass through, so 0x00401234 maps to frame | 0x234.
    return (pageTableEntry & 0xFFFFF000L) | (linearAddress & 0x00000FFF);
  }
}
