/*
 * An OpHandler whose execute prints "Undefined Instruction" and throws the code -1 exception from
 * ExceptionPool.
 */
package cpu.ops;

import emu.cpu.Cpu;
import emu.cpu.CpuException;
import emu.cpu.ExceptionPool;

public final class UndefinedOp implements OpHandler {
    @Override
    public final void execute(Cpu cpu) throws CpuException {
        System.out.println("Undefined Instruction");
        throw ExceptionPool.obtain(-1, 0);
    }
}
