/*
 * Handles an extension opcode by reading a function byte that follows it. Function 0x00 runs
 * machine.init2, and function 0x01 reads one more byte and passes it to machine.callBios. Every
 * other value, 0xff included, throws a CpuException from ExceptionPool.
 */
package app.bios;

import emu.cpu.Cpu;
import emu.cpu.CpuException;
import emu.cpu.ExceptionPool;
import cpu.ops.Jump;
import cpu.ops.OpHandler;

final class J98ExtensionHandler implements OpHandler {

    private Machine machine;

    J98ExtensionHandler(Machine machine) {
        this.machine = machine;
    }

    @Override
    public final void execute(Cpu cpu) throws CpuException {
        int function = cpu.fetchUnsignedByte();

        switch (function) {
            case 0x00:
                machine.init2();
                break;

            case 0x01:
                // Call BIOS function
                machine.callBios(cpu.fetchByte());

                // Stepping back 3 bytes covers the two bytes fetched here plus one before them, so
                // the same call runs again. The flag is cleared so the next run starts unhalted.
                if (machine.halted) {
                    // Jump back 3 bytes while halted
                    Jump.relative(cpu, -3);
                    machine.halted = false;
                }
                break;

            case 0xff:
                throw ExceptionPool.obtain(-1, 0);

            default:
                System.out.println(String.format("J98Extension(0x%02x)", function));
                throw ExceptionPool.obtain(-1, 0);
        }
    }
}
