package cpu.ops;

import emu.cpu.Cpu;
import emu.cpu.CpuException;
import emu.cpu.ExceptionPool;

/**
 * Byte copy that, in repeat mode, runs until register 1 reaches zero.
 */
public final class RepeatOps {

    /**
     * Entry point of repeat operation.
     */
    public static void execute(Cpu cpu) throws CpuException {
        // With 32-bit addressing it throws before any byte moves, whether or not repeat mode is on.
        if(cpu.repeating) {
            if(cpu.addressSize32) {
                throw ExceptionPool.obtain(-1, 0);
            }

            // The count is tested before each copy, so register 1 = 0 copies nothing and 3 copies
            // three bytes, leaving it at 0.
            while(cpu.registers[1].getValue() != 0) {
                stepOnce(cpu);
                cpu.registers[1].decrement();
                cpu.advance(1);
            }
        } else if(!cpu.addressSize32) {
            stepOnce(cpu);
        } else {
            throw ExceptionPool.obtain(-1, 0);
        }
    }

    private static void stepOnce(Cpu cpu) throws CpuException {
        //read a byte at the address in register 6 and write it to the port in register 2
        byte oper = cpu.readByte(7, cpu.registers[6].getValue());
        cpu.writePortByte(cpu.registers[2].getUnsignedWord(), oper);

        //register 6 moves down when the flag is set, up otherwise
        if(cpu.flags.isDirection()) {
            cpu.registers[6].decrement();
        } else {
            cpu.registers[6].increment();
        }
    }
}
