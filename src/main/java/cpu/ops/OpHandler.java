package cpu.ops;

import emu.cpu.Cpu;
import emu.cpu.CpuException;

/**
 * Interface implemented by each x86 opcode handler.
 */
public interface OpHandler {
    /**
     * Prefix handlers call execute on cpu.handler to run the opcode that follows them.
     */
    public void execute(Cpu cpu)
	throws CpuException;
}
