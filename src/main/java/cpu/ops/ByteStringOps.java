/*
 * Reads a byte from the I/O port numbered by DX, stores it at DI and steps DI by one in the
 * direction chosen by the direction flag. When cpu.repeating is set, this repeats until the 16-bit
 * CX count reaches zero.
 */
package cpu.ops;

import emu.cpu.Cpu;
import emu.cpu.CpuException;
import emu.cpu.ExceptionPool;

public final class ByteStringOps {
	public static void repeatInputStringByte(Cpu cpu) throws CpuException {
		if (cpu.repeating) {
            if (cpu.addressSize32) throw ExceptionPool.obtain(-1, 0);
			// A CX of zero on entry transfers nothing; each pass decrements CX and adds one cycle.
			while (cpu.gpr[Cpu.reg_cx].readAddr16() != 0) {
                inputStringByte(cpu);
                cpu.gpr[Cpu.reg_cx].decrement();
                cpu.advanceCycles(1);
            }
		} else {
            if (cpu.addressSize32) throw ExceptionPool.obtain(-1, 0);
            inputStringByte(cpu);
		}
	}

	private static void inputStringByte(Cpu cpu) throws CpuException {
        byte value = cpu.inByte(cpu.gpr[Cpu.reg_dx].readAddr16());
        cpu.writeByte(0, cpu.gpr[Cpu.reg_di].readAddr16(), value);
        // Step depends on DF flag:
        if (cpu.flags.isForward()) {
            cpu.gpr[Cpu.reg_di].increment();
        } else {
            cpu.gpr[Cpu.reg_di].decrement();
        }
	}
}
