/*
 * Routes CPU reads and writes from linear addresses to the memory bus: each access runs the
 * current translator, then ANDs the result with the A20 mask. setPaging picks the paging or the
 * identity translator. setCr3 records the page directory base and its region, which the paging
 * translator reads. setPaging and setA20Masked must both run before the first access, because
 * translator starts null and addressMask starts 0.
 */
package emu.cpu;

import app.memory.MemoryMap;
import app.memory.MemoryRegion;

public final class MemoryAccess {
  private AddressTranslator translator;
  MemoryRegion region;
  long cr3;
  /**
   * Set by the paging translator to the linear address that faulted.
   */
  long faultAddress;
  private int addressMask;
  private final PagingAddressTranslator pagingTranslator = new PagingAddressTranslator(this);
  private final IdentityAddressTranslator identityTranslator = new IdentityAddressTranslator(this);
  final MemoryMap bus;
  /**
   * Constructor
   */
  public MemoryAccess(MemoryMap bus) {
    this.bus = bus;
  }
  /**
   * readByte()
   */
  public final byte readByte(int privilegeLevel, long address) throws CpuException {
    address = this.translator.translate(privilegeLevel, address) & this.addressMask;
    return bus.readByte(address);
  }
  public final long getFaultAddress() {
    return this.faultAddress;
  }
  /**
   * setPaging
   */
  public final void setPaging(boolean enabled) {
    if (enabled) {
      System.out.println("Paging ON");
      // Takes effect on the next access, since no translation is stored here.
      translator = pagingTranslator;
    } else {
      System.out.println("Paging OFF");
      translator = identityTranslator;
    }
  }
  /**
   * writeByte()
   */
  public final void writeByte(int privilegeLevel, long linearAddress, byte value) throws CpuException {
    long physicalAddress = translator.translate(privilegeLevel, linearAddress) & addressMask;
    bus.writeByte(physicalAddress, value);
  }
  /**
   * writeDword()
   */
  public final void writeDword(int privilegeLevel, long linearAddress, int dword) throws CpuException {
    long physicalAddress = translator.translate(privilegeLevel, linearAddress) & addressMask;
    bus.writeDword(physicalAddress, dword);
  }
  /**
   * writeWord()
   */
  public final void writeWord(int privilegeLevel, long linearAddress, short word) throws CpuException {
    long physicalAddress = translator.translate(privilegeLevel, linearAddress) & addressMask;
    bus.writeWord(physicalAddress, word);
  }
  /**
   * setCr3()
   */
  public final void setCr3(long value) throws CpuException {
    this.cr3 = value;
    // The region for value must exist, otherwise a shutdown (-1) is raised after cr3 and region
    // have already changed.
    this.region = bus.regionAt(value);
    if (this.region == null) {
      throw ExceptionPool.obtain(-1, 0);
    }
  }
  /**
   * setA20Masked()
   */
  public final void setA20Masked(boolean enabled) {
    // 0x000FFFFF keeps 20 bits, so 0x100010 becomes 0x000010. The int 0xFFFFFFFF is -1 and widens
    // to a long with every bit set, so addresses then pass unchanged.
    this.addressMask = enabled ? 0x000FFFFF : 0xFFFFFFFF;
  }
  public final boolean isA20Masked() {
    return addressMask == 0x000FFFFF;
  }
  /**
   * readWord()
   */
  public final short readWord(int privilegeLevel, long linearAddress) throws CpuException {
    long physicalAddress = this.translator.translate(privilegeLevel, linearAddress) & this.addressMask;
    return bus.readWord(physicalAddress);
  }
  public final void setFaultAddress(long value) {
    this.faultAddress = value;
  }
  /**
   * readDword()
   */
  public final int readDword(int privilegeLevel, long address) throws CpuException {
    address = this.translator.translate(privilegeLevel, address) & this.addressMask;
    return bus.readDword(address);
  }
}
