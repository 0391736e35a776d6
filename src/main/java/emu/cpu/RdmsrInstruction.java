/*
 * Logs the requested ECX value and always raises #GP with error code 0.
 */
package emu.cpu;

public final class RdmsrInstruction {
  public static void execute(Cpu cpu) throws CpuException {
    int msr = cpu.registers[1].value; // ECX
    System.out.println(String.format("RDMSR(0x%08x)", msr));
    throw ExceptionPool.obtain(13, 0);
  }
}
