/*
 * Decodes one ModRM byte and uses its reg field to pick an operation from an x86 opcode-extension
 * group, while the rm field names the operand that is read and, for most cases, written back. Each
 * exec method must call decodeModRm before touching cpu.modrm, and any immediate is fetched only
 * after the rm operand has been read, because Java evaluates arguments left to right. Reg values
 * with no case print the group and value, then throw ExceptionPool.obtain(-1,0). Divide by zero
 * and quotient overflow throw ExceptionPool.obtain(0,0) before any register is changed.
 */
package cpu.ops;

import emu.cpu.Cpu;
import emu.cpu.CpuException;
import emu.cpu.ExceptionPool;
import emu.cpu.LoadLdtRegister;
import emu.cpu.LoadTaskRegister;

/**
 * Implementations for the x86 opcode group dispatch instructions
 * (group 1 through group 6 opcode extensions).
 */
public final class OpcodeGroups {

    /** Group 1 byte ALU ops on r/m8 with imm8. */
    public static void execGroup1(Cpu cpu) throws CpuException {
        cpu.decodeModRm();
        // Every reg value from 0 to 7 has a case here, so the default only catches a value outside
        // that range.
        switch (cpu.modrm.reg.regNumber) {
         case 0:
          {
            // The r/m byte is read before readImm8 fetches the immediate, and the sum is stored
            // back into the same operand.
            byte sum = Add.add(cpu, cpu.modrm.rm.getByte(),
                  cpu.readImm8());
            cpu.modrm.rm.setByte(sum);
            break;
          }

         case 1:
          {
            byte b = Or.or(cpu, cpu.modrm.rm.getByte(),
                  cpu.readImm8());
            cpu.modrm.rm.setByte(b);
            break;
          }

         case 2:
          {
            byte result = AddCarry.adc(cpu, cpu.modrm
                  .rm.getByte(),
                  cpu.readImm8());
            cpu.modrm.rm.setByte(result);
            break;
          }

         case 3:
          {
            byte result = SubBorrow.sbb(cpu, cpu.modrm
                  .rm.getByte(),
                  cpu.readImm8());
            cpu.modrm.rm.setByte(result);
            break;
          }

         case 4:
          {
            byte num = AndOps.andByte(cpu, cpu.modrm
                  .rm.getByte(),
                  cpu.readImm8());
            cpu.modrm.rm.setByte(num);
            break;
          }

         case 5:
          {
            byte num = SubtractOps.subtract8(cpu,
                  cpu.modrm.rm.getByte(),
                  cpu.readImm8());
            cpu.modrm.rm.setByte(num);
            break;
          }

         case 6:
          {
            byte b = Xor.xor(cpu, cpu.modrm.rm.getByte(),
                  cpu.readImm8());
            cpu.modrm.rm.setByte(b);
            break;
          }

         case 7:
          {
            /* CMP: subtract for the flags only, result is discarded. */
            SubtractOps.subtract8(cpu,
                  cpu.modrm.rm.getByte(),
                  cpu.readImm8());
            break;
          }

         // The value is printed before the throw, so an unhandled encoding is reported even if the
         // exception is caught.
         default:
          System.out
                .println(String.format("Group 1 - %d",
                      new Object[] { Integer
                            .valueOf(cpu.modrm.reg.regNumber) }));
          throw ExceptionPool.obtain(-1,0);
        }
    }

    /** Group 2 shift/rotate by imm8. */
    public static void execGroup2(Cpu cpu) throws CpuException {
        cpu.decodeModRm();
        // Reg value 6 has no case in this group, so it reaches the default and throws.
        switch (cpu.modrm.reg.regNumber) {
         case 0:
          {
            // The count is passed as an int straight from the immediate; any reduction of it to
            // the operand width is left to the callee.
            byte b = ShiftLeft.rotateLeft(cpu, cpu.modrm
                  .rm.getByte(),
                  cpu.readImm8Int());
            cpu.modrm.rm.setByte(b);
            break;
          }

         case 1:
          {
            byte val = RotateRight.rotateRight(cpu,
                  cpu.modrm.rm.getByte(),
                  cpu.readImm8Int());
            cpu.modrm.rm.setByte(val);
            break;
          }

         case 2:
          {
            byte result = RotateLeftCarry.rotateLeft(cpu,
                  cpu.modrm.rm.getByte(),
                  cpu.readImm8Int());
            cpu.modrm.rm.setByte(result);
            break;
          }

         case 3:
          {
            byte result = RotateRightCarry.rotateRight(cpu,
                  cpu.modrm.rm.getByte(),
                  cpu.readImm8Int());
            cpu.modrm.rm.setByte(result);
            break;
          }

         case 4:
          {
            byte result = ShiftLeft2.shiftLeft(cpu,
                  cpu.modrm.rm.getByte(),
                  cpu.readImm8Int());
            cpu.modrm.rm.setByte(result);
            break;
          }

         case 5:
          {
            byte result = ShiftRight.shiftRight(cpu,
                  cpu.modrm.rm.getByte(),
                  cpu.readImm8Int());
            cpu.modrm.rm.setByte(result);
            break;
          }

         case 7:
          {
            byte result = ShiftArith.sar(cpu,
                  cpu.modrm.rm.getByte(),
                  cpu.readImm8Int());
            cpu.modrm.rm.setByte(result);
            break;
          }

         default:
          System.out
                .println(String.format("Group 2 - %d",
                      new Object[] { Integer
                            .valueOf(cpu.modrm.reg.regNumber) }));
          throw ExceptionPool.obtain(-1,0);
        }
    }

    /** Group 2 with implicit count of one. */
    public static void execGroup2Unit(Cpu cpu) throws CpuException {
        cpu.decodeModRm();
        // Same dispatch as execGroup2, but with a fixed count of 1 and no immediate byte read.
        switch (cpu.modrm.reg.regNumber) {
         case 0:
          {
            byte val = ShiftLeft.rotateLeft(cpu, cpu.modrm
                  .rm.getByte(), 1);
            cpu.modrm.rm.setByte(val);
            break;
          }

         case 1:
          {
            byte result = RotateRight
                  .rotateRight(cpu, cpu.modrm.rm.getByte(), 1);
            cpu.modrm.rm.setByte(result);
            break;
          }

         case 2:
          {
            byte result = RotateLeftCarry.rotateLeft(cpu,
                  cpu.modrm.rm.getByte(),
                  1);
            cpu.modrm.rm.setByte(result);
            break;
          }

         case 3:
          {
            byte result = RotateRightCarry.rotateRight(cpu,
                  cpu.modrm.rm.getByte(),
                  1);
            cpu.modrm.rm.setByte(result);
            break;
          }

         case 4:
          {
            byte result = ShiftLeft2.shiftLeft(cpu,
                  cpu.modrm.rm.getByte(), 1);
            cpu.modrm.rm.setByte(result);
            break;
          }

         case 5:
          {
            byte result = ShiftRight.shiftRight(cpu,
                  cpu.modrm.rm.getByte(), 1);
            cpu.modrm.rm.setByte(result);
            break;
          }

         case 7:
          {
            byte result = ShiftArith.sar(cpu, cpu.modrm
                  .rm.getByte(), 1);
            cpu.modrm.rm.setByte(result);
            break;
          }

         default:
          System.out
                .println(String.format("Group 2 - %d",
                      new Object[] { Integer
                            .valueOf(cpu.modrm.reg.regNumber) }));
          throw ExceptionPool.obtain(-1,0);
        }
    }

    /** Group 2 with the count taken from register 1. */
    public static void execGroup2Reg(Cpu cpu) throws CpuException {
        cpu.decodeModRm();
        switch (cpu.modrm.reg.regNumber) {
         case 0:
          {
            // The count is the unsigned low byte of register 1, so it ranges from 0 to 255 and is
            // never negative.
            byte b = ShiftLeft.rotateLeft(cpu, cpu.modrm
                  .rm.getByte(), cpu.regs[1].getUnsignedByte());
            cpu.modrm.rm.setByte(b);
            break;
          }

         case 1:
          {
            byte result = RotateRight.rotateRight(cpu,
                  cpu.modrm.rm.getByte(),
                  cpu.regs[1].getUnsignedByte());
            cpu.modrm.rm.setByte(result);
            break;
          }

         case 2:
          {
            byte result = RotateLeftCarry.rotateLeft(cpu,
                  cpu.modrm.rm.getByte(),
                  cpu.regs[1]
                        .getUnsignedByte());
            cpu.modrm.rm.setByte(result);
            break;
          }

         case 3:
          {
            byte result = RotateRightCarry.rotateRight(cpu,
                  cpu.modrm.rm.getByte(),
                  cpu.regs[1].getUnsignedByte());
            cpu.modrm.rm.setByte(result);
            break;
          }

         case 4:
          {
            byte result = ShiftLeft2.shiftLeft(cpu, cpu.modrm
                  .rm.getByte(),
                  cpu.regs[1].getUnsignedByte());
            cpu.modrm.rm.setByte(result);
            break;
          }

         case 5:
          {
            byte result = ShiftRight.shiftRight(cpu,
                  cpu.modrm.rm.getByte(),
                  cpu.regs[1].getUnsignedByte());
            cpu.modrm.rm.setByte(result);
            break;
          }

         case 7:
          {
            byte result = ShiftArith.sar(cpu, cpu.modrm
                  .rm.getByte(),
                  cpu.regs[1].getUnsignedByte());
            cpu.modrm.rm.setByte(result);
            break;
          }

         default:
          System.out
                .println(String.format("Group 2 - %d",
                      new Object[] { Integer
                            .valueOf(cpu.modrm.reg.regNumber) }));
          throw ExceptionPool.obtain(-1,0);
        }
    }

    /** Group 3 byte operations (TEST/NOT/NEG/MUL/IMUL/DIV/IDIV). */
    public static void execGroup3Byte(Cpu cpu) throws CpuException {
        cpu.decodeModRm();
        // Reg value 1 has no case here and throws through the default.
        switch (cpu.modrm.reg.regNumber) {
         case 0:
          /* TEST rm8, imm8: AND rm with imm, set flags, discard result. */
          AndOps.andByte(cpu, cpu.modrm.rm.getByte(), cpu.readImm8());
          break;

         case 2:
          {
            // NOT only inverts the bits and writes them back; no flags are changed.
            byte b = (byte) ~cpu.modrm.rm.getByte();
            cpu.modrm.rm.setByte(b);
            break;
          }

         case 3:
          {
            byte b = cpu.modrm.rm.getByte();
            byte negated = SubtractOps.subtract8(cpu,
                  (byte) 0, b);
            // This replaces the flags that subtract8 set for 0 - b. AF comes from bit 4 of b ^
            // negated. 0x800 is set only when both b and negated have bit 7 set, which happens
            // only for b = 0x80, whose negation is 0x80 again. Example: b = 0x01 gives negated
            // 0xFF, so bit 4 of 0xFE sets AF and 0x800 stays clear.
            ArithFlags.setFlagsShort(cpu, (short) -(b & 0xff),
                  ((b ^ negated) & 16) | ((b & negated & 0x80) << 4));
            // ZF is written after setFlagsShort, so this explicit value is the one that remains:
            // it is set only when the operand was 0.
            if (b == 0)
                cpu.flags.setZeroFlag();
            else
                cpu.flags.clearZeroFlag();
            cpu.modrm.rm.setByte(negated);
            break;
          }

         case 4:
          {
            // Both factors are masked to 0–255, so the largest product is 65025 and fits in 16
            // bits; the whole of AX receives it.
            short s = (short) ((cpu.regs[0].getByte() & 255)
                  * (cpu.modrm.rm.getByte() & 255));
            // A nonzero high byte sets OF and CF (2049) and clears them otherwise. Example: 16 *
            // 16 = 0x0100 sets them, and 15 * 17 = 0x00FF clears them.
            if ((s & 65280) != 0)
                cpu.flags.setFlags(2049, 2049);
            else
                cpu.flags.setFlags(0, 2049);
            cpu.regs[0].setWord(s);
            break;
          }

         case 5:
          {
            byte acc = cpu.regs[0].getByte();
            // Both bytes are signed, so the product lies between -16256 and 16384 and the cast to
            // short keeps it exactly.
            short product = (short) (cpu.modrm.rm.getByte() * acc);
            // The high byte is compared with the sign extension of the low byte. Example: -128 * 1
            // = 0xFF80 has the high byte 0xFF, which matches the sign of 0x80, so the flags clear.
            // 16 * 16 = 0x0100 does not match, so they are set.
            if ((product & 65280) != ((byte) product & 65280))
                cpu.flags.setFlags(2049, 2049);
            else
                cpu.flags.setFlags(0, 2049);
            cpu.regs[0].setWord(product);
            break;
          }

         case 6:
          {
            // AX is divided as unsigned by the unsigned r/m byte. The quotient must fit in AL, for
            // example 1024 / 2 = 512 throws. Otherwise AL gets the quotient and AH the remainder.
            int dividend = cpu.regs[0].getUnsignedWord();
            int divisor = cpu.modrm.rm.readUnsignedByte();
            if (divisor == 0)
                throw ExceptionPool.obtain(0,0);
            int quotient = dividend / divisor;
            int remainder = dividend % divisor;
            if (quotient > 255)
                throw ExceptionPool.obtain(0,0);
            cpu.regs[0].setByte((byte) quotient);
            cpu.regs[0].setHighByte((byte) remainder);
            break;
          }

         case 7:
          {
            short dividend = cpu.regs[0].getWord();
            byte divisor = cpu.modrm.rm.getByte();
            if (divisor == 0)
                throw ExceptionPool.obtain(0,0);
            // Java int division truncates toward zero and the remainder takes the dividend's sign,
            // so -7 / 2 gives AL = -3 and AH = -1.
            int quotient = dividend / divisor;
            int remainder = dividend % divisor;
            // The quotient is checked against the signed byte range. Example: -32768 / -1 = 32768
            // is computed in int without wrapping, so it is caught here and throws.
            if (quotient > 127 || quotient < -128)
                throw ExceptionPool.obtain(0,0);
            cpu.regs[0].setByte((byte) quotient);
            cpu.regs[0].setHighByte((byte) remainder);
            break;
          }

         default:
          System.out.println(String.format("Group 3 - %d", new Object[] { cpu.modrm.reg.regNumber }));
          throw ExceptionPool.obtain(-1,0);
        }
    }

    /** Group 3 word operations (TEST/NOT/NEG/MUL/IMUL/DIV/IDIV). */
    public static void execGroup3Word(Cpu cpu) throws CpuException {
        cpu.decodeModRm();
        switch (cpu.modrm.reg.regNumber) {
         case 0:
          // TEST r/m16, imm16 is a word AND whose result is dropped, and fetchWord reads the
          // immediate after the operand.
          AndOps.andShort(cpu, cpu.modrm.rm.getWord(), cpu.fetchWord());
          break;

         case 2:
          {
            short s = (short) ~cpu.modrm.rm.getWord();
            cpu.modrm.rm.setWord(s);
            break;
          }

         case 3:
          {
            short s = cpu.modrm.rm.getWord();
            short negated = SubtractOps.subtract16(cpu, (short) 0, s);
            // The word version of the byte NEG flag rule: 0x8000 shifted right by 4 gives 0x800,
            // which is set only for s = 0x8000. ZF is again decided by the explicit test below.
            ArithFlags.setFlagsInt(cpu, -(s & 0xffff),
                  ((s ^ negated) & 16) | ((s & negated & 0x8000) >> 4));
            if (s == 0)
                cpu.flags.setZeroFlag();
            else
                cpu.flags.clearZeroFlag();
            cpu.modrm.rm.setWord(negated);
            break;
          }

         case 4:
          {
            // The factors are masked to 16 bits. The product can reach 0xFFFE0001, which is
            // negative as an int, but ~65535 & product still tests the high half correctly and >>>
            // 16 extracts it. Example: 0xFFFF * 0xFFFF gives AX = 0x0001, DX = 0xFFFE and sets OF
            // and CF.
            int product = ((cpu.regs[0].getWord() & 65535)
                  * (cpu.modrm.rm.getWord() & 65535));
            if ((~65535 & product) != 0)
                cpu.flags.setFlags(2049, 2049);
            else
                cpu.flags.setFlags(0, 2049);
            cpu.regs[0].setWord((short) product);
            cpu.regs[2]
                .setWord((short) (product >>> 16));
            break;
          }

         case 5:
          {
            // The signed 32-bit product is split into AX for the low half and DX for the high
            // half. The flags are left to Multiply.multiplyShort.
            int i = Multiply.multiplyShort(cpu,
                  cpu.regs[0].getWord(),
                  cpu.modrm.rm.getWord());
            cpu.regs[0].setWord((short) i);
            cpu.regs[2].setWord((short) (i >>> 16));
            break;
          }

         case 6:
          {
            /* DIV r/m16: unsigned divide DX:AX by word operand. */
            long dividend = (cpu.regs[0].getUnsignedWord()
                          | (cpu.regs[2].getUnsignedWord() << 16)) & 0xffffffffL;
            // The int OR sets bit 31 whenever DX is 0x8000 or higher, and widening to long then
            // sign-extends it. The 0xffffffffL mask restores the unsigned value. Example: DX =
            // 0x8000 and AX = 0 give 2147483648.
            int divisor = cpu.modrm.rm.readUnsignedWord();
            if (divisor == 0)
                throw ExceptionPool.obtain(0,0);
            long quotient = dividend / (long) divisor;
            long remainder = dividend % (long) divisor;
            // The quotient must fit in 16 bits for AX, and the remainder goes to DX.
            if (quotient > 65535L)
                throw ExceptionPool.obtain(0,0);
            cpu.regs[0].setWord((short) (int) quotient);
            cpu.regs[2].setWord((short) (int) remainder);
            break;
          }

         case 7:
          {
            /* IDIV r/m16: signed divide DX:AX by word operand. */
            int dividend = cpu.regs[0].getUnsignedWord()
                         | (cpu.regs[2].getUnsignedWord() << 16);
            short divisor = cpu.modrm.rm.getWord();
            if (divisor == 0)
                throw ExceptionPool.obtain(0,0);
            // The signed DX:AX dividend comes straight from the int. For Integer.MIN_VALUE / -1,
            // Java wraps to Integer.MIN_VALUE instead of throwing, and the range check below then
            // rejects it.
            int quotient = dividend / divisor;
            int remainder = dividend % divisor;
            if (quotient > 32767 || quotient < -32768)
                throw ExceptionPool.obtain(0,0);
            cpu.regs[0].setWord((short) quotient);
            cpu.regs[2].setWord((short) remainder);
            break;
          }

         default:
          System.out.println(String.format("Group 3 - %d", cpu.modrm.reg.regNumber));
          throw ExceptionPool.obtain(-1,0);
        }
    }

    /** Group 4 byte INC/DEC r/m8. */
    public static void execGroup4(Cpu cpu) throws CpuException {
        cpu.decodeModRm();
        switch (cpu.modrm.reg.regNumber) {
         case 0:
          {
            // INC wraps 127 to -128, so a result of -128 marks signed overflow. The flags are set
            // from the new value before it is stored.
            byte b = (byte) (cpu.modrm.rm.getByte() + 1);
            FlagsFromValue.setIncrementFlags(cpu, b, b == -128);
            cpu.modrm.rm.setByte(b);
            break;
          }

         case 1:
          {
            byte b = (byte) (cpu.modrm.rm.getByte() - 1);
            // DEC wraps -128 to 127, so a result of 127 marks overflow. IncDecFlags then also sets
            // AF when the low nibble becomes 15, for example 0x10 - 1 = 0x0F.
            IncDecFlags.setIncDecFlags(cpu, b, b == 127);
            cpu.modrm.rm.setByte(b);
            break;
          }

         // Only reg values 0 and 1 are defined in this group, and every other value throws.
         default:
          System.out.println(String.format("Group 4 - %d",
                                           cpu.modrm.reg.regNumber));
          throw ExceptionPool.obtain(-1,0);
        }
    }

    /** Group 6 system register ops (LLDT/LTR). */
    public static void execGroup6(Cpu cpu) throws CpuException {
        cpu.decodeModRm();
        // The ModRM byte is already decoded when LoadLdtRegister or LoadTaskRegister runs. Only
        // reg values 2 and 3 are dispatched.
        switch (cpu.modrm.reg.regNumber) {
         case 2:
          LoadLdtRegister.execute(cpu); break;
         case 3:
          LoadTaskRegister.execute(cpu); break;
         default:
          System.out.println(String.format("Group 6 - %d",
                           cpu.modrm.reg.regNumber));
          throw ExceptionPool.obtain(-1, 0);
        }
    }
}
