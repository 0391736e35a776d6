package cpu.ops;

import emu.cpu.Cpu;
import emu.cpu.CpuException;

/**
 * An operation executed against the cpu.
 */
public interface Instruction {

    /**
     * Failures surface as a thrown CpuException, not as a return value.
     */
    void execute(Cpu cpu) throws CpuException;
}
