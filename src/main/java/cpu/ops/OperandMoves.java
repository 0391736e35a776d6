package cpu.ops;

import emu.cpu.Cpu;
import emu.cpu.CpuException;
import emu.cpu.ExceptionPool;

/**
 * Implementations for x86 MOV instructions.
 */
public final class OperandMoves {

    /** MOV reg8 (low byte), imm8. */
    public static void loadRegImm(int regIdx, Cpu cpu)
          throws CpuException {
        cpu.regs[regIdx].setByte(cpu.readImm8());
    }

    /** MOV r/m8, r8. */
    public static void moveRegToRm(Cpu cpu) throws CpuException {
        cpu.decodeModRm();
        cpu.modrm.rm.setByte(cpu.modrm.reg.getByte());
    }

    /** MOV reg8 (high byte), imm8. */
    public static void loadRegImm8(int regIdx, Cpu cpu)
          throws CpuException {
        cpu.regs[regIdx].setHighByte(cpu.readImm8());
    }

    /** MOV r8, r/m8. */
    public static void moveRmToReg(Cpu cpu) throws CpuException {
        cpu.decodeModRm();
        cpu.modrm.reg.setByte(cpu.modrm.rm.getByte());
    }

    /** MOV reg16, imm16. */
    public static void loadRegFromOperand(int regIdx, Cpu cpu)
          throws CpuException {
        cpu.regs[regIdx].setWord(cpu.fetchWord());
    }

    /** Stores r/m16 into reg; a write to register 2 inhibits interrupts. */
    public static void moveToSegment(Cpu cpu) throws CpuException {
        cpu.decodeModRm();
        cpu.modrm.reg.writeSegment(cpu.modrm.rm.getWord());
        if (cpu.modrm.reg.regNumber == 2)
            cpu.skipInterrupt = true;
    }

    /** MOV reg32, imm32. */
    public static void loadRegFromMem(int regIdx, Cpu cpu)
          throws CpuException {
        cpu.regs[regIdx].setDword(cpu.readAddr32());
    }

    /** Loads AL from memory at a direct offset. */
    public static void loadAccFromOffset(Cpu cpu) throws CpuException {
        // The width of the offset immediate follows addressSize32: 4 bytes when set, otherwise 2.
        int offset = (cpu.addressSize32
                          ? cpu.readAddr32()
                          : cpu.readAddr16());
        cpu.regs[0].setByte(cpu.readMem(7, offset));
    }

    /** Stores AL to memory at a direct offset. */
    public static void storeAccToOffset(Cpu cpu) throws CpuException {
        int offset = (cpu.addressSize32
                          ? cpu.readAddr32()
                          : cpu.readAddr16());
        cpu.writeByte(7, offset, cpu.regs[0].getByte());
    }

    /** MOV r/m8, imm8. */
    public static void moveImmToOperand(Cpu cpu) throws CpuException {
        cpu.decodeModRm();
        cpu.modrm.rm.setByte(cpu.readImm8());
    }

    /** Stores control register CR0 or CR3, chosen by the ModRM reg field, into r/m32. */
    public static void moveFromControlRegister(Cpu cpu) throws CpuException {
        cpu.decodeModRm();
        // Only reg values 0 and 3 have a source register here; any other value throws exception -1.
        switch (cpu.modrm.reg.regNumber) {
         case 0:
          cpu.modrm.rm.writeDword(cpu.cr0.getCr0());
          break;

         case 3:
          cpu.modrm.rm.writeDword(cpu.cr3.getValue());
          break;

         default:
          throw ExceptionPool.obtain(-1,0);
        }
    }

    /** Loads a control register chosen by the ModRM reg field from r/m32. */
    public static void moveToControlRegister(Cpu cpu) throws CpuException {
        cpu.decodeModRm();
        // Reg values 0, 3 and 2 load CR0, CR3 and CR2; values 1 and 4 to 7 throw exception
        // -1.
        switch (cpu.modrm.reg.regNumber) {
         case 0:
          cpu.setCr0(cpu.modrm.rm.readDword());
          break;

         case 3:
          cpu.setCr3(cpu.modrm.rm.readDword());
          break;

         case 2:
          cpu.setCr2(cpu.modrm.rm.readDword());
          break;

         default:
          throw ExceptionPool.obtain(-1,0);
        }
    }

    /** Stores the r/m operand's int value into reg as a dword. */
    public static void moveZeroExtendedWord(Cpu cpu) throws CpuException {
        cpu.decodeModRm();
        cpu.modrm.reg.setDword(cpu.modrm.rm.readUnsignedWord());
    }

    /** Sign-extends the r/m16 word into reg as a dword. */
    public static void widenOperand(Cpu cpu) throws CpuException {
        cpu.decodeModRm();
        // The cast from short to int sign-extends; for example 0x8000 becomes 0xFFFF8000.
        cpu.modrm.reg.setDword((int) cpu.modrm.rm.getWord());
    }
}
