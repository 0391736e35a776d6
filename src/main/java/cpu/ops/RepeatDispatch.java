package cpu.ops;

import emu.cpu.Cpu;
import emu.cpu.CpuException;

/**
 * Implementations for the x86 instructions used to invoke a REP
 * prefix or to modify the behaviour of multi-operation instructions.
 */
public final class RepeatDispatch {

    /** Segment override prefix: runs the next opcode with segment idx
     *  as both source and destination segment. */
    public static void execWithRegister(int idx, Cpu cpu)
          throws CpuException {
        // Both slots 6 and 7 point at the override segment; afterwards they are reset to slots 2
        // and 3 whatever they held before, also when the handler throws.
        cpu.segments[6] = cpu.segments[idx];
        cpu.segments[7] = cpu.segments[idx];
        // The next opcode byte is read into opcode before dispatch, so the handler can use it.
        cpu.opcode = cpu.readImm8Int();
        try {
            cpu.handler.execute(cpu);
        } finally {
            cpu.segments[6] = cpu.segments[2];
            cpu.segments[7] = cpu.segments[3];
        }
    }

    /** Operand-size prefix: runs the next opcode with the other handler
     *  table, chosen by the big flag of segment 1. */
    public static void operandSizePrefix(Cpu cpu) throws CpuException {
        cpu.opcode = cpu.readImm8Int();
        // Afterwards the handler is set to the opposite table, not the previous one, and a throw
        // skips that step.
        if (cpu.segments[1].isBig()) {
            cpu.handler = cpu.opcodeDispatcher;
            cpu.handler.execute(cpu);
            cpu.handler = cpu.interpreter;
        } else {
            cpu.handler = cpu.interpreter;
            cpu.handler.execute(cpu);
            cpu.handler = cpu.opcodeDispatcher;
        }
    }

    /** Address-size prefix: runs the next opcode with the other address
     *  size, chosen by the big flag of segment 1. */
    public static void addressSizePrefix(Cpu cpu) throws CpuException {
        cpu.opcode = cpu.readImm8Int();
        // addressSize32 flips for one opcode and is set back from segment 1's big flag; a throw
        // skips the restore.
        if (cpu.segments[1].isBig()) {
            cpu.addressSize32 = false;
            cpu.handler.execute(cpu);
            cpu.addressSize32 = true;
        } else {
            cpu.addressSize32 = true;
            cpu.handler.execute(cpu);
            cpu.addressSize32 = false;
        }
    }

    /** REPNE / REPNZ prefix: repeated compares stop once ZF is set. */
    public static void repeatWhileNotZero(Cpu cpu) throws CpuException {
        cpu.repeating = true;
        cpu.repeatUntilZero = false;
        cpu.opcode = cpu.readImm8Int();
        // Only repeating is cleared, also when the handler throws; repeatUntilZero keeps its last
        // value.
        try {
            cpu.handler.execute(cpu);
        } finally {
            cpu.repeating = false;
        }
    }

    /** REP / REPE prefix: repeated compares stop once ZF is clear. */
    public static void repeatWhileZero(Cpu cpu) throws CpuException {
        cpu.repeating = true;
        cpu.repeatUntilZero = true;
        cpu.opcode = cpu.readImm8Int();
        try {
            cpu.handler.execute(cpu);
        } finally {
            cpu.repeating = false;
        }
    }
}
