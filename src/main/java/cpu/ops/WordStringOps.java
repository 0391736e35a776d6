/*
 * Copies one word or dword from SI to DI and then steps both pointers by the operand size, forward
 * or backward according to the direction flag. The plain methods use 16-bit addresses through
 * readAddr16/addAddr16, and the 32 variants use full 32-bit SI/DI. repeatMoveStringByte repeats a
 * single-byte copy while the 16-bit CX is nonzero.
 */
package cpu.ops;

import emu.cpu.Cpu;
import emu.cpu.CpuException;
import emu.cpu.ExceptionPool;

/** 16-bit string instructions */
public final class WordStringOps {
	public static void moveStringWord(Cpu cpu) throws CpuException {
        // Reads use first argument 7 and stores use 0 throughout this class, the same 0 that
        // ByteStringOps passes for its store.
        short value = cpu.loadWord(7, cpu.gpr[Cpu.reg_si].readAddr16());
        cpu.storeWord(0, cpu.gpr[Cpu.reg_di].readAddr16(), value);
        // Step depends on DF flag:
        if (cpu.flags.isForward()) {
            // The pointers step after the store, so with SI=0x0100 moving forward the next word is
            // fetched from 0x0102.
            cpu.gpr[Cpu.reg_si].addAddr16(2);
            cpu.gpr[Cpu.reg_di].addAddr16(2);
        } else {
            cpu.gpr[Cpu.reg_si].subAddr16(2);
            cpu.gpr[Cpu.reg_di].subAddr16(2);
        }
	}

	public static void moveStringWord32(Cpu cpu) throws CpuException {
        short value = cpu.loadWord(7, cpu.gpr[Cpu.reg_si].readDword());
        cpu.storeWord(0, cpu.gpr[Cpu.reg_di].readDword(), value);
        // Step depends on DF flag:
        if (cpu.flags.isForward()) {
            cpu.gpr[Cpu.reg_si].addDword(2);
            cpu.gpr[Cpu.reg_di].addDword(2);
        } else {
            cpu.gpr[Cpu.reg_si].subDword(2);
            cpu.gpr[Cpu.reg_di].subDword(2);
        }
	}

	/**
	 * Dword data with 16-bit addresses: a backward step takes DI from 0x0200 to 0x01fc.
	 */
	public static void moveStringDword(Cpu cpu) throws CpuException {
        int value = cpu.loadDword(7, cpu.gpr[Cpu.reg_si].readAddr16());
        cpu.storeDword(0, cpu.gpr[Cpu.reg_di].readAddr16(), value);
        // Step depends on DF flag:
        if (cpu.flags.isForward()) {
            cpu.gpr[Cpu.reg_si].addAddr16(4);
            cpu.gpr[Cpu.reg_di].addAddr16(4);
        } else {
            cpu.gpr[Cpu.reg_si].subAddr16(4);
            cpu.gpr[Cpu.reg_di].subAddr16(4);
        }
	}

	public static void moveStringDword32(Cpu cpu) throws CpuException {
        int value = cpu.loadDword(7, cpu.gpr[Cpu.reg_si].readDword());
        cpu.storeDword(0, cpu.gpr[Cpu.reg_di].readDword(), value);
        // Step depends on DF flag:
        if (cpu.flags.isForward()) {
            cpu.gpr[Cpu.reg_si].addDword(4);
            cpu.gpr[Cpu.reg_di].addDword(4);
        } else {
            cpu.gpr[Cpu.reg_si].subDword(4);
            cpu.gpr[Cpu.reg_di].subDword(4);
        }
	}

	public static void repeatMoveStringByte(Cpu cpu) throws CpuException {
		if (cpu.repeating) {
            // Only 16-bit addressing is handled; a 32-bit address size raises vector -1 in either
            // branch before any copy.
            if (cpu.addressSize32) throw ExceptionPool.obtain(-1, 0);
			// CX=3 copies three bytes and leaves CX at 0, while CX=0 copies nothing.
			while (cpu.gpr[Cpu.reg_cx].readAddr16() != 0) {
                moveStringByte(cpu);
                cpu.gpr[Cpu.reg_cx].decrement();
                cpu.advanceCycles(1);
            }
		} else {
            if (cpu.addressSize32) throw ExceptionPool.obtain(-1, 0);
            moveStringByte(cpu);
		}
	}

	/** Perform one step of a repeated move.
	 */
	private static void moveStringByte(Cpu cpu) throws CpuException {
        byte b = cpu.readByte(7, cpu.gpr[Cpu.reg_si].readAddr16());
        cpu.writeByte(0, cpu.gpr[Cpu.reg_di].readAddr16(), b);
        // Step depends on DF flag:
        if (cpu.flags.isForward()) {
            // Byte moves step by one with increment/decrement rather than the add/sub helpers used
            // for wider data.
            cpu.gpr[Cpu.reg_si].increment();
            cpu.gpr[Cpu.reg_di].increment();
        } else {
            cpu.gpr[Cpu.reg_si].decrement();
            cpu.gpr[Cpu.reg_di].decrement();
        }
	}
}
