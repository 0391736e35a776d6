/*
 * Maps a linear address to a physical address for a privilege level.
 */
package emu.cpu;

interface AddressTranslator {
  long translate(int privilegeLevel, long address) throws CpuException;
}
