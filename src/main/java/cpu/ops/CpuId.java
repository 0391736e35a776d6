package cpu.ops;

import emu.cpu.Cpu;

/**
 * Implementation for the x86 CPUID instruction, returning a small set
 * of fixed feature/vendor leaves.
 */
public final class CpuId {

    /** CPUID. */
    public static void cpuid(Cpu cpu) {
        int func = cpu.regs[0].getDword();
        System.out.println(String.format("CPUID(0x%08x)", func));
        switch (func) {
          /* Vendor string: GenuineIntel */
         case 0x0:
          // The highest supported leaf is 1; the vendor string spans registers 3, 2 and 1 in that
          // order, four ASCII bytes each, low byte first.
          cpu.regs[0].setDword(1);
          cpu.regs[3].setDword(0x756E6547);
          cpu.regs[2].setDword(0x49656E69);
          cpu.regs[1].setDword(0x6C65746E);
          break;
         case 0x1:
          cpu.regs[0].setDword(1056);
          cpu.regs[1].setDword(0);
          cpu.regs[2].setDword(0);
          cpu.regs[3].setDword(0);
          break;
         // An unsupported leaf leaves every register unchanged.
         default:
          System.err.println(String.format("CPUID: func=0x%08x not supported.",
                                           func));
          break;
        }
    }
}
