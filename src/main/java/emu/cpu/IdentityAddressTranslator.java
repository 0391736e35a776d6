/*
 * Used while paging is off: returns the linear address unchanged for every privilege level.
 */
package emu.cpu;

final class IdentityAddressTranslator implements AddressTranslator {
  private MemoryAccess memory;
  IdentityAddressTranslator(MemoryAccess memory) {
    this.memory = memory;
  }
  @Override
  public final long translate(int privilegeLevel, long address) {
    return address;
  }
}
