/*
 * Decodes the primary opcode already held in cpu.opcode and carries it out against the shared Cpu
 * state: the registers in gpr, the flags, the ModRM decoder, the stack and the I/O ports. Most
 * 32-bit register and memory forms are computed inline through arithmetic helpers that also update
 * the flags. Byte forms, prefixes, most string forms and several groups go to static helpers,
 * while 0x0F and the D8 to DF escapes go to other Instruction objects held by the Cpu. Cases that
 * take a ModRM byte call decodeModrm before reading any immediate, because the immediate bytes
 * follow the ModRM and displacement bytes in the stream. Faults leave execute as exceptions
 * obtained from ExceptionPool with a vector number and an error code.
 */
package cpu.ops;

import emu.cpu.Cpu;
import emu.cpu.CpuException;
import emu.cpu.ExceptionPool;
import emu.cpu.Flags;
import emu.cpu.SegmentDescriptor;

/**
 * One-byte opcode dispatcher. Dword forms are mostly handled inline, while byte and other forms
 * are delegated to helper classes. Unsupported encodings throw ExceptionPool.obtain(-1, 0), and
 * unlisted opcodes go to cpu.undefinedOp.
 */
public final class Interpreter implements Instruction {

    /**
     * Runs one instruction per call. Each case ends by break, return or throw, and because the
     * switch is the method's last statement, break and return leave execute the same way.
     * Immediates, displacements and ModRM bytes are pulled from the instruction stream by the
     * fetch and decode calls inside each case, so the order of those calls within a case is the
     * order in which the bytes are consumed.
     */
    @Override
    public final void execute(Cpu cpu) throws CpuException {
        switch (cpu.opcode) {
            // Byte forms go to helpers with no decodeModrm call before them, so those helpers
            // decode the ModRM byte themselves; the dword forms below decode inline.
            case 0x00:
                Add.addRmReg(cpu);
                break;
            // ADD r/m32, r32: decodeModrm fills cpu.modrm, Add.add returns the sum and sets the
            // flags, and writeDword stores the sum through the r/m side.
            case 0x01: {
                cpu.decodeModrm();
                int r32a = Add.add(cpu, cpu.modrm.rmOperand.getDword(), cpu.modrm.regOperand.readDword());
                cpu.modrm.rmOperand.writeDword(r32a);
                break;
            }
            case 0x02:
                Add.addRegRm(cpu);
                break;
            // This mirrors the case above with the destination swapped: the r/m value is only
            // read, and the sum goes to the reg field through setDword.
            case 0x03: {
                cpu.decodeModrm();
                int r32b = Add.add(cpu, cpu.modrm.regOperand.readDword(), cpu.modrm.rmOperand.getDword());
                cpu.modrm.regOperand.setDword(r32b);
                break;
            }
            case 0x04:
                Add.addAccImm(cpu);
                break;
            // Accumulator form: gpr[0] plus a 4-byte immediate. There is no ModRM byte, so
            // fetchDword reads the immediate directly after the opcode.
            case 0x05:
                int imm32add = Add.add(cpu, cpu.gpr[0].getDword(), cpu.fetchDword());
                cpu.gpr[0].setDword(imm32add);
                break;
            case 0x06:
                Push.pushSegmentDword(0, cpu);
                break;
            // A whole dword is popped, but only its low 16 bits reach loadEs through the short
            // cast.
            case 0x07:
                cpu.loadEs((short) cpu.popDword());
                break;
            case 0x08:
                Or.orRmReg(cpu);
                break;
            case 0x09: {
                cpu.decodeModrm();
                int r32c = Or.or(cpu, cpu.modrm.rmOperand.getDword(), cpu.modrm.regOperand.readDword());
                cpu.modrm.rmOperand.writeDword(r32c);
                break;
            }
            case 0x0A:
                Or.orRegRm(cpu);
                break;
            case 0x0B: {
                cpu.decodeModrm();
                int r32d = Or.or(cpu, cpu.modrm.regOperand.readDword(), cpu.modrm.rmOperand.getDword());
                cpu.modrm.regOperand.setDword(r32d);
                break;
            }
            case 0x0C:
                Or.orAccImm(cpu);
                break;
            case 0x0D:
                int imm32or = Or.or(cpu, cpu.gpr[0].getDword(), cpu.fetchDword());
                cpu.gpr[0].setDword(imm32or);
                break;
            case 0x0E:
                Push.pushSegmentDword(1, cpu);
                break;
            case 0x0F:
                // The second opcode byte is tagged with 0xF00 before dispatch. For example, 0x0F
                // 0x84 reaches dispatcher2 as opcode 0xF84, so that table must use the same
                // encoding.
                cpu.opcode = 0xF00 | cpu.fetchUnsignedByte();
                cpu.dispatcher2.execute(cpu);
                break;
            // Only the byte forms of ADC and SBB (0x10, 0x12, 0x14, 0x18, 0x1A, 0x1C) are listed
            // here; their dword opcodes reach the default case.
            case 0x10:
                AddCarry.adcRmReg(cpu);
                break;
            case 0x12:
                AddCarry.adcRegRm(cpu);
                break;
            case 0x14:
                AddCarry.adcAccImm(cpu);
                break;
            case 0x16:
                Push.pushSegmentDword(2, cpu);
                break;
            case 0x18:
                SubBorrow.sbbRmReg(cpu);
                break;
            case 0x1A:
                SubBorrow.sbbRegRm(cpu);
                break;
            case 0x1C:
                SubBorrow.sbbAccImm(cpu);
                break;
            case 0x1E:
                Push.pushSegmentDword(3, cpu);
                break;
            case 0x1F:
                cpu.loadDs((short) cpu.popDword());
                break;
            case 0x20:
                AndOps.andRmRegister(cpu);
                break;
            case 0x22:
                AndOps.andRegisterRm(cpu);
                break;
            case 0x23: {
                cpu.decodeModrm();
                int r32e = AndOps.andInt(cpu, cpu.modrm.regOperand.readDword(), cpu.modrm.rmOperand.getDword());
                cpu.modrm.regOperand.setDword(r32e);
                break;
            }
            case 0x24:
                AndOps.andAccumulatorByte(cpu);
                break;
            case 0x25:
                int imm32and = AndOps.andInt(cpu, cpu.gpr[0].getDword(), cpu.fetchDword());
                cpu.gpr[0].setDword(imm32and);
                break;
            // 0x26, 0x2E, 0x36, 0x3E, 0x64 and 0x65 are the x86 segment-override prefix bytes;
            // each passes its own index, 0 through 5, to RepeatDispatch.execWithRegister.
            case 0x26:
                RepeatDispatch.execWithRegister(0, cpu);
                break;
            case 0x28:
                SubtractOps.subRmReg(cpu);
                break;
            // SUB r/m32, r32 computes rm minus reg. Unlike the ADD, OR and XOR pairs, the operand
            // order passed to subtract32 decides both the result and the borrow.
            case 0x29: {
                cpu.decodeModrm();
                int r32f = SubtractOps.subtract32(cpu, cpu.modrm.rmOperand.getDword(), cpu.modrm.regOperand.readDword());
                cpu.modrm.rmOperand.writeDword(r32f);
                break;
            }
            case 0x2A:
                SubtractOps.subRegRm(cpu);
                break;
            // Reversed SUB: reg minus rm, stored back into the reg field while the r/m operand is
            // only read.
            case 0x2B: {
                cpu.decodeModrm();
                int r32g = SubtractOps.subtract32(cpu, cpu.modrm.regOperand.readDword(), cpu.modrm.rmOperand.getDword());
                cpu.modrm.regOperand.setDword(r32g);
                break;
            }
            case 0x2C:
                SubtractOps.subAccImm(cpu);
                break;
            case 0x2D:
                int imm32sub = SubtractOps.subtract32(cpu, cpu.gpr[0].getDword(), cpu.fetchDword());
                cpu.gpr[0].setDword(imm32sub);
                break;
            case 0x2E:
                RepeatDispatch.execWithRegister(1, cpu);
                break;
            case 0x30:
                Xor.xorRmReg(cpu);
                break;
            case 0x32:
                Xor.xorRegRm(cpu);
                break;
            case 0x33: {
                cpu.decodeModrm();
                int r32h = Xor.xor(cpu, cpu.modrm.regOperand.readDword(), cpu.modrm.rmOperand.getDword());
                cpu.modrm.regOperand.setDword(r32h);
                break;
            }
            case 0x34:
                Xor.xorAccImm(cpu);
                break;
            case 0x35:
                int imm32xor = Xor.xor(cpu, cpu.gpr[0].getDword(), cpu.fetchDword());
                cpu.gpr[0].setDword(imm32xor);
                break;
            case 0x36:
                RepeatDispatch.execWithRegister(2, cpu);
                break;
            case 0x38:
                Exchange2.compareRmReg(cpu);
                break;
            // CMP r/m32, r32 calls subtract32 only for its flag updates and drops the difference,
            // so neither operand is written. For example, rm 5 and reg 7 leave the flags that 5
            // minus 7 would set, and rm stays 5.
            case 0x39:
                cpu.decodeModrm();
                SubtractOps.subtract32(cpu, cpu.modrm.rmOperand.getDword(), cpu.modrm.regOperand.readDword());
                break;
            case 0x3A:
                Exchange2.compareRegRm(cpu);
                break;
            // CMP with the operands reversed, reg minus rm; only the flags change.
            case 0x3B:
                cpu.decodeModrm();
                SubtractOps.subtract32(cpu, cpu.modrm.regOperand.readDword(), cpu.modrm.rmOperand.getDword());
                break;
            case 0x3C:
                Exchange2.compareAccImm(cpu);
                break;
            // CMP EAX, imm32 also keeps only the flags set by subtract32.
            case 0x3D:
                SubtractOps.subtract32(cpu, cpu.gpr[0].getDword(), cpu.fetchDword());
                break;
            case 0x3E:
                RepeatDispatch.execWithRegister(3, cpu);
                break;
            // INC and DEC of a 32-bit register take the register index from the low three bits of
            // the opcode: 0x40 to 0x47 and 0x48 to 0x4F map to indices 0 to 7.
            case 0x40:
                Increment.incrementDwordRegister(0, cpu);
                break;
            case 0x41:
                Increment.incrementDwordRegister(1, cpu);
                break;
            case 0x42:
                Increment.incrementDwordRegister(2, cpu);
                break;
            case 0x43:
                Increment.incrementDwordRegister(3, cpu);
                break;
            case 0x44:
                Increment.incrementDwordRegister(4, cpu);
                break;
            case 0x45:
                Increment.incrementDwordRegister(5, cpu);
                break;
            case 0x46:
                Increment.incrementDwordRegister(6, cpu);
                break;
            case 0x47:
                Increment.incrementDwordRegister(7, cpu);
                break;
            case 0x48:
                Decrement.decrementReg32(0, cpu);
                break;
            case 0x49:
                Decrement.decrementReg32(1, cpu);
                break;
            case 0x4A:
                Decrement.decrementReg32(2, cpu);
                break;
            case 0x4B:
                Decrement.decrementReg32(3, cpu);
                break;
            case 0x4C:
                Decrement.decrementReg32(4, cpu);
                break;
            case 0x4D:
                Decrement.decrementReg32(5, cpu);
                break;
            case 0x4E:
                Decrement.decrementReg32(6, cpu);
                break;
            case 0x4F:
                Decrement.decrementReg32(7, cpu);
                break;
            // PUSH and POP of a register index gpr the same way, by the opcode's low three bits.
            case 0x50:
                Push.pushRegister32(0, cpu);
                break;
            case 0x51:
                Push.pushRegister32(1, cpu);
                break;
            case 0x52:
                Push.pushRegister32(2, cpu);
                break;
            case 0x53:
                Push.pushRegister32(3, cpu);
                break;
            case 0x54:
                Push.pushRegister32(4, cpu);
                break;
            case 0x55:
                Push.pushRegister32(5, cpu);
                break;
            case 0x56:
                Push.pushRegister32(6, cpu);
                break;
            case 0x57:
                Push.pushRegister32(7, cpu);
                break;
            case 0x58:
                StackMoves.popIntoRegDword(0, cpu);
                break;
            case 0x59:
                StackMoves.popIntoRegDword(1, cpu);
                break;
            case 0x5A:
                StackMoves.popIntoRegDword(2, cpu);
                break;
            case 0x5B:
                StackMoves.popIntoRegDword(3, cpu);
                break;
            case 0x5C:
                StackMoves.popIntoRegDword(4, cpu);
                break;
            case 0x5D:
                StackMoves.popIntoRegDword(5, cpu);
                break;
            case 0x5E:
                StackMoves.popIntoRegDword(6, cpu);
                break;
            case 0x5F:
                StackMoves.popIntoRegDword(7, cpu);
                break;
            // PUSHAD captures gpr[4] before the first push. The fifth value pushed is therefore
            // the stack pointer as it was when the instruction started, not one already lowered by
            // the four earlier pushes.
            case 0x60: {
                int esp = cpu.gpr[4].getDword();
                cpu.pushDword(cpu.gpr[0].getDword());
                cpu.pushDword(cpu.gpr[1].getDword());
                cpu.pushDword(cpu.gpr[2].getDword());
                cpu.pushDword(cpu.gpr[3].getDword());
                cpu.pushDword(esp);
                cpu.pushDword(cpu.gpr[5].getDword());
                cpu.pushDword(cpu.gpr[6].getDword());
                cpu.pushDword(cpu.gpr[7].getDword());
                break;
            }
            // POPAD pops in the reverse of the PUSHAD order. The fourth pop is the saved
            // stack-pointer slot and is discarded, so gpr[4] changes only through the pops
            // themselves.
            case 0x61:
                cpu.gpr[7].setDword(cpu.popDword());
                cpu.gpr[6].setDword(cpu.popDword());
                cpu.gpr[5].setDword(cpu.popDword());
                cpu.popDword();
                cpu.gpr[3].setDword(cpu.popDword());
                cpu.gpr[2].setDword(cpu.popDword());
                cpu.gpr[1].setDword(cpu.popDword());
                cpu.gpr[0].setDword(cpu.popDword());
                break;
            case 0x64:
                RepeatDispatch.execWithRegister(4, cpu);
                break;
            case 0x65:
                RepeatDispatch.execWithRegister(5, cpu);
                break;
            // 0x66 and 0x67 are the operand-size and address-size prefixes, both handed to
            // RepeatDispatch.
            case 0x66:
                RepeatDispatch.operandSizePrefix(cpu);
                break;
            case 0x67:
                RepeatDispatch.addressSizePrefix(cpu);
                break;
            case 0x6C:
                ByteStringOps.repeatInputStringByte(cpu);
                break;
            case 0x6E:
                RepeatOps.execute(cpu);
                break;
            // Each Jcc reads its signed 8-bit displacement before testing the condition, so the
            // byte is consumed whether or not the branch is taken. jumpRelative receives it as a
            // Java byte, so 0xFE arrives as -2.
            case 0x70:
                byte b0 = cpu.fetchByte();
                if (cpu.flags.isOverflow()) {
                    Jump.jumpRelative(cpu, b0);
                }
                break;
            case 0x71:
                byte b1 = cpu.fetchByte();
                if (!cpu.flags.isOverflow()) {
                    Jump.jumpRelative(cpu, b1);
                }
                break;
            case 0x72:
                byte b2 = cpu.fetchByte();
                if (cpu.flags.isCarry()) {
                    Jump.jumpRelative(cpu, b2);
                }
                break;
            case 0x73:
                byte b3 = cpu.fetchByte();//jnc
                if (!cpu.flags.isCarry()) {
                    Jump.jumpRelative(cpu, b3);
                }
                break;
            case 0x74:
                byte b4 = cpu.fetchByte();
                if (cpu.flags.isZero()) {
                    Jump.jumpRelative(cpu, b4);
                }
                break;
            case 0x75:
                byte b5 = cpu.fetchByte();
                if (!cpu.flags.isZero()) {
                    Jump.jumpRelative(cpu, b5);
                }
                break;
            // Unsigned below-or-equal: taken when carry or zero is set. Comparing 3 with 5
            // borrows, which sets carry, so the jump is taken; 0x77 is the exact negation.
            case 0x76:
                byte b6 = cpu.fetchByte();
                if (cpu.flags.isCarry() || cpu.flags.isZero()) {
                    Jump.jumpRelative(cpu, b6);
                }
                break;
            case 0x77:
                byte b7 = cpu.fetchByte();
                if (!(cpu.flags.isCarry() || cpu.flags.isZero())) {
                    Jump.jumpRelative(cpu, b7);
                }
                break;
            case 0x78:
                byte b8 = cpu.fetchByte();
                if (cpu.flags.isSign()) {
                    Jump.jumpRelative(cpu, b8);
                }
                break;
            case 0x79:
                byte b9 = cpu.fetchByte();
                if (!cpu.flags.isSign()) {
                    Jump.jumpRelative(cpu, b9);
                }
                break;
            case 0x7A:
                byte bA = cpu.fetchByte();
                if (cpu.flags.isParity()) {
                    Jump.jumpRelative(cpu, bA);
                }
                break;
            case 0x7B:
                byte bB = cpu.fetchByte();
                if (!cpu.flags.isParity()) {
                    Jump.jumpRelative(cpu, bB);
                }
                break;
            // Signed less-than: taken when sign and overflow differ. Comparing -1 with 1 gives -2,
            // with sign set and no overflow, so the jump is taken; 0x7D takes the opposite branch.
            case 0x7C:
                byte bC = cpu.fetchByte();
                if (cpu.flags.isSign() != cpu.flags.isOverflow()) {
                    Jump.jumpRelative(cpu, bC);
                }
                break;
            case 0x7D:
                byte bD = cpu.fetchByte();
                if (cpu.flags.isSign() == cpu.flags.isOverflow()) {
                    Jump.jumpRelative(cpu, bD);
                }
                break;
            // Signed less-or-equal adds the zero test to the less-than rule; 0x7F negates the
            // whole expression.
            case 0x7E:
                byte bE = cpu.fetchByte();
                if (cpu.flags.isZero() || (cpu.flags.isSign() != cpu.flags.isOverflow())) {
                    Jump.jumpRelative(cpu, bE);
                }
                break;
            case 0x7F:
                byte bF = cpu.fetchByte();
                if (!(cpu.flags.isZero() || (cpu.flags.isSign() != cpu.flags.isOverflow()))) {
                    Jump.jumpRelative(cpu, bF);
                }
                break;
            // 0x80 and 0x82 share the same group helper; only the dword group is decoded inline
            // here.
            case 0x80:
                OpcodeGroups.execGroup1(cpu);
                break;
            // Group 1 with a 4-byte immediate: the ModRM reg field picks the operation, where 0 is
            // add, 1 or, 4 and, 5 sub, and 7 compare, which keeps only the flags. decodeModrm runs
            // before fetchDword because the immediate follows the ModRM and displacement bytes.
            // Inside each call the r/m value is read before the immediate is fetched, since Java
            // evaluates arguments left to right. Reg values 2, 3 and 6 reach the default and
            // throw.
            case 0x81:
                cpu.decodeModrm();
                switch (cpu.modrm.regOperand.reg) {
                    case 0:
                        int r32a = Add.add(cpu, cpu.modrm.rmOperand.getDword(), cpu.fetchDword());
                        cpu.modrm.rmOperand.writeDword(r32a);
                        break;
                    case 1:
                        int r32b = Or.or(cpu, cpu.modrm.rmOperand.getDword(), cpu.fetchDword());
                        cpu.modrm.rmOperand.writeDword(r32b);
                        break;
                    case 4:
                        int r32c = AndOps.andInt(cpu, cpu.modrm.rmOperand.getDword(), cpu.fetchDword());
                        cpu.modrm.rmOperand.writeDword(r32c);
                        break;
                    case 5:
                        int r32d = SubtractOps.subtract32(cpu, cpu.modrm.rmOperand.getDword(), cpu.fetchDword());
                        cpu.modrm.rmOperand.writeDword(r32d);
                        break;
                    case 7:
                        SubtractOps.subtract32(cpu, cpu.modrm.rmOperand.getDword(), cpu.fetchDword());
                        break;
                    default:
                        System.out.println(String.format("Group 1 - %d", cpu.modrm.regOperand.reg));
                        throw ExceptionPool.obtain(-1, 0);
                }
                break;
            case 0x82:
                OpcodeGroups.execGroup1(cpu);
                break;
            // Same group with an 8-bit immediate. fetchByte yields a Java byte, and widening it to
            // int sign-extends it, so 0xFF becomes -1: case 0 with rm 10 stores 9. Reg values 2, 3
            // and 6 throw, as in 0x81.
            case 0x83:
                cpu.decodeModrm();
                switch (cpu.modrm.regOperand.reg) {
                    case 0:
                        int r32a = Add.add(cpu, cpu.modrm.rmOperand.getDword(), cpu.fetchByte());
                        cpu.modrm.rmOperand.writeDword(r32a);
                        break;
                    case 1:
                        int r32b = Or.or(cpu, cpu.modrm.rmOperand.getDword(), cpu.fetchByte());
                        cpu.modrm.rmOperand.writeDword(r32b);
                        break;
                    case 4:
                        int r32c = AndOps.andInt(cpu, cpu.modrm.rmOperand.getDword(), cpu.fetchByte());
                        cpu.modrm.rmOperand.writeDword(r32c);
                        break;
                    case 5:
                        int r32d = SubtractOps.subtract32(cpu, cpu.modrm.rmOperand.getDword(), cpu.fetchByte());
                        cpu.modrm.rmOperand.writeDword(r32d);
                        break;
                    case 7:
                        SubtractOps.subtract32(cpu, cpu.modrm.rmOperand.getDword(), cpu.fetchByte());
                        break;
                    default:
                        System.out.println(String.format("Group 1 - %d", cpu.modrm.regOperand.reg));
                        throw ExceptionPool.obtain(-1, 0);
                }
                break;
            case 0x84:
                Cmp.testRmReg(cpu);
                break;
            // TEST r/m32, r32: andInt is called for its flags and its result is dropped, so
            // neither operand is written.
            case 0x85:
                cpu.decodeModrm();
                AndOps.andInt(cpu, cpu.modrm.rmOperand.getDword(), cpu.modrm.regOperand.readDword());
                break;
            case 0x86:
                Exchange.exchangeRmReg(cpu);
                break;
            // XCHG r/m32, r32: the reg value is saved in a local first, because the next line
            // overwrites the reg field with the r/m value; the saved copy then goes to r/m.
            case 0x87:
                cpu.decodeModrm();
                int reg32x = cpu.modrm.regOperand.readDword();
                cpu.modrm.regOperand.setDword(cpu.modrm.rmOperand.getDword());
                cpu.modrm.rmOperand.writeDword(reg32x);
                break;
            case 0x88:
                OperandMoves.moveRegToRm(cpu);
                break;
            case 0x89:
                cpu.decodeModrm();
                cpu.modrm.rmOperand.writeDword(cpu.modrm.regOperand.readDword());
                break;
            case 0x8A:
                OperandMoves.moveRmToReg(cpu);
                break;
            case 0x8B:
                cpu.decodeModrm();
                cpu.modrm.regOperand.setDword(cpu.modrm.rmOperand.getDword());
                break;
            // LEA stores the computed offset of the memory operand, not the memory contents. A
            // register operand has no offset, so that encoding raises exception 6 before anything
            // is written.
            case 0x8D:
                cpu.decodeModrm();
                if (cpu.modrm.rmOperand.isRegister()) {
                    throw ExceptionPool.obtain(6, 0);
                }
                cpu.modrm.regOperand.setDword(cpu.modrm.rmOperand.getOffset());
                break;
            case 0x8E:
                OperandMoves.moveToSegment(cpu);
                break;
            // POP r/m32: the ModRM byte is decoded first, then the stack is popped, then the
            // popped value is written through the r/m operand.
            case 0x8F:
                cpu.decodeModrm();
                cpu.modrm.rmOperand.writeDword(cpu.popDword());
                break;
            case 0x90:
                //nop
                break;
            // The low word is read with getWord, not with the getWordUnsigned used elsewhere, then
            // cast to int and written over the whole register.
            case 0x98:
                cpu.gpr[0].setDword((int) cpu.gpr[0].getWord());
                break;
            case 0x9A:
                // The offset is fetched into a local first. Inlining it after fetchWord would
                // read the selector first, because Java evaluates arguments left to right, and the
                // encoding has the offset before the selector.
                int addr2 = cpu.fetchDword();
                FarCallInstructions.farCall(cpu, true, cpu.fetchWord(), addr2);
                break;
            case 0x9B:
                WaitOps.announce();
                break;
            // In virtual-8086 mode with IOPL below 3, PUSHF raises exception 13 before anything is
            // pushed. Otherwise the flags are pushed through the 0xFCFFFF mask, which also zeroes
            // every bit from 24 up, besides the two bits named on the line.
            case 0x9C:
                if (cpu.isVirtual8086Mode() && (cpu.flags.getIopl() < 3)) {
                    throw ExceptionPool.obtain(13, 0);
                }
                cpu.pushDword(cpu.flags.getValue() & 0xFCFFFF);//RF|VM
                break;
            // POPF builds the new flags from the popped value but keeps some bits from the current
            // flags. The expression x & ~m | (cur & m) parses as (x & ~m) | (cur & m), because &
            // binds tighter than |. Outside virtual-8086 mode, bits 19 and 20 are first cleared
            // from the popped value. At CPL 0 only bit 17 is then kept from the current flags; at
            // any other level bits 12, 13 and 17 are kept. For example, at CPL 3 with current IOPL
            // 0, popping a value with both IOPL bits set still leaves IOPL 0.
            case 0x9D: {
                int r32a = 0;
                if (!cpu.isVirtual8086Mode()) {
                    r32a = cpu.popDword();
                    int msMask = 3 << 19;
                    r32a = r32a & (~msMask);
                    if (cpu.getCpl() == 0) {
                        msMask = 1 << 17;
                        r32a = r32a & (~msMask) | (cpu.flags.getValue() & msMask);
                    } else {
                        msMask = 3 << 12;
                        msMask |= (1 << 17); // IOPL | VM
                        r32a = r32a & (~msMask) | (cpu.flags.getValue() & msMask);
                    }
                    cpu.flags.setValue(r32a);
                } else {
                    if (cpu.flags.getIopl() != 3) {
                        throw ExceptionPool.obtain(13, 0);
                    }
                    int omask = ((1 << 20) | (1 << 19) | (1 << 16)); // VIP, VIF and RF are kept.
                    int msmask = (3 << 12) | (1 << 17); // IOPL | VM
                    r32a = cpu.popDword() & (~(omask | msmask)) | (cpu.flags.getValue() & (omask | msmask));
                    cpu.flags.setValue(r32a);
                }
                break;
            }
            case 0x9E:
                Flags.loadFlags(cpu);
                break;
            case 0x9F:
                Flags.storeFlags(cpu);
                break;
            case 0xA0:
                OperandMoves.loadAccFromOffset(cpu);
                break;
            // MOV EAX, moffs: no ModRM byte is read, and the offset is 4 bytes when addressSize32
            // is set and 2 bytes otherwise.
            case 0xA1: {
                int offs = (cpu.addressSize32) ? cpu.fetchDword() : cpu.fetchWord();
                cpu.gpr[0].setDword(cpu.readDword(7, offs));
                break;
            }
            case 0xA2:
                OperandMoves.storeAccToOffset(cpu);
                break;
            // Store counterpart of 0xA1, with the same offset width rule.
            case 0xA3: {
                int offset = (cpu.addressSize32) ? cpu.fetchDword() : cpu.fetchWord();
                cpu.writeDword(7, offset, cpu.gpr[0].getDword());
                break;
            }
            case 0xA4:
                WordStringOps.repeatMoveStringByte(cpu);
                break;
            // MOVSD with a repeat prefix loops until the count in gpr[1] reaches zero. It tests
            // the full register under 32-bit addressing and the unsigned low word otherwise, so a
            // count of zero moves nothing. The count drops after each element and tick(1) is
            // charged per element, so a count of 3 moves three dwords and leaves the count at 0.
            case 0xA5:
                if (cpu.repeating) {
                    if (cpu.addressSize32) {
                        while (cpu.gpr[1].getDword() != 0) {
                            WordStringOps.moveStringDword32(cpu);
                            cpu.gpr[1].decrementDword();
                            cpu.tick(1);
                        }
                    } else {
                        while (cpu.gpr[1].getWordUnsigned() != 0) {
                            WordStringOps.moveStringDword(cpu);
                            cpu.gpr[1].decrementWord();
                            cpu.tick(1);
                        }
                    }
                    return;
                }
                // Without a prefix, one element is moved; the return here ends execute just as
                // break would, because nothing follows the switch.
                if (cpu.addressSize32) {
                    WordStringOps.moveStringDword32(cpu);
                    return;
                }
                WordStringOps.moveStringDword(cpu);
                break;
            case 0xA6:
                StringOps.repeatCompareStringByte(cpu);
                break;
            case 0xA8:
                Cmp.testAccImm(cpu);
                break;
            case 0xA9:
                AndOps.andInt(cpu, cpu.gpr[0].getDword(), cpu.fetchDword());
                break;
            case 0xAA:
                ScanOps.repeatStoreStringByte(cpu);
                break;
            // STOSD follows the same repeat and address-size split as MOVSD above, with ScanOps
            // doing each store.
            case 0xAB:
                if (cpu.repeating) {
                    if (cpu.addressSize32) {
                        while (cpu.gpr[1].getDword() != 0) {
                            ScanOps.storeStringDword32(cpu);
                            cpu.gpr[1].decrementDword();
                            cpu.tick(1);
                        }
                    } else {
                        while (cpu.gpr[1].getWordUnsigned() != 0) {
                            ScanOps.storeStringDword(cpu);
                            cpu.gpr[1].decrementWord();
                            cpu.tick(1);
                        }
                    }
                } else {
                    if (cpu.addressSize32) {
                        ScanOps.storeStringDword32(cpu);
                    } else {
                        ScanOps.storeStringDword(cpu);
                    }
                }
                return;
            case 0xAC:
                RotateCarry.repeatLoadStringByte(cpu);
                break;
            // LODSD handles only 16-bit addressing: when addressSize32 is set it throws the
            // unsupported exception, with or without a repeat prefix. With a prefix, the low word
            // of gpr[1] drives the loop, and a count of 0 loads nothing.
            case 0xAD: {
                if (cpu.repeating) {
                    if (cpu.addressSize32) {
                        throw ExceptionPool.obtain(-1, 0);
                    }
                    while (cpu.gpr[1].getWordUnsigned() != 0) {
                        RotateCarry.loadStringDword(cpu);
                        cpu.gpr[1].decrementWord();
                        cpu.tick(1);
                    }
                } else {
                    if (cpu.addressSize32) {
                        throw ExceptionPool.obtain(-1, 0);
                    }
                    RotateCarry.loadStringDword(cpu);
                }
                break;
            }
            case 0xAE:
                RepStore.repeatScanStringByte(cpu);
                break;
            // SCASD with a prefix decrements the count after each comparison, then stops as soon
            // as the zero flag differs from repeatUntilZero. For example, with repeatUntilZero
            // true, a first element that does not match clears zero: the count goes from 5 to 4
            // and the loop ends there without charging a tick for that element.
            case 0xAF:
                if (cpu.repeating) {
                    if (cpu.addressSize32) {
                        throw ExceptionPool.obtain(-1, 0);
                    }
                    while (cpu.gpr[1].getWordUnsigned() != 0) {
                        RepStore.scanStringDword(cpu);
                        cpu.gpr[1].decrementWord();

                        if (cpu.repeatUntilZero != cpu.flags.isZero()) {
                            break;
                        }
                        cpu.tick(1);
                    }
                } else {
                    if (cpu.addressSize32) {
                        throw ExceptionPool.obtain(-1, 0);
                    }
                    RepStore.scanStringDword(cpu);
                }
                break;
            // B0 to B3 pass indices 0 to 3 to loadRegImm, B4 to B7 pass 0 to 3 again to
            // loadRegImm8, and B8 to BF pass 0 to 7 to loadRegFromMem.
            case 0xB0:
                OperandMoves.loadRegImm(0, cpu);
                break;
            case 0xB1:
                OperandMoves.loadRegImm(1, cpu);
                break;
            case 0xB2:
                OperandMoves.loadRegImm(2, cpu);
                break;
            case 0xB3:
                OperandMoves.loadRegImm(3, cpu);
                break;
            case 0xB4:
                OperandMoves.loadRegImm8(0, cpu);
                break;
            case 0xB5:
                OperandMoves.loadRegImm8(1, cpu);
                break;
            case 0xB6:
                OperandMoves.loadRegImm8(2, cpu);
                break;
            case 0xB7:
                OperandMoves.loadRegImm8(3, cpu);
                break;
            case 0xB8:
                OperandMoves.loadRegFromMem(0, cpu);
                break;
            case 0xB9:
                OperandMoves.loadRegFromMem(1, cpu);
                break;
            case 0xBA:
                OperandMoves.loadRegFromMem(2, cpu);
                break;
            case 0xBB:
                OperandMoves.loadRegFromMem(3, cpu);
                break;
            case 0xBC:
                OperandMoves.loadRegFromMem(4, cpu);
                break;
            case 0xBD:
                OperandMoves.loadRegFromMem(5, cpu);
                break;
            case 0xBE:
                OperandMoves.loadRegFromMem(6, cpu);
                break;
            case 0xBF:
                OperandMoves.loadRegFromMem(7, cpu);
                break;
            case 0xC0:
                OpcodeGroups.execGroup2(cpu);
                break;
            // Group 2 with an 8-bit count: reg 1 is rotated inline, regs 4 and 5 go to the shift
            // helpers with the raw unsigned count byte, and every other reg value throws.
            case 0xC1:
                cpu.decodeModrm();
                switch (cpu.modrm.regOperand.reg) {
                    case 1: { // ror
                        // The count is masked to 5 bits, so 33 acts as 1 and 32 as 0. The loop
                        // rotates one bit at a time, and cf ends as the last bit moved into bit
                        // 31. A zero count skips the flag update but still writes the unchanged
                        // value back.
                        int r32a = cpu.modrm.rmOperand.getDword();
                        int imm32e = cpu.fetchUnsignedByte() & 0x1f;
                        if (imm32e != 0) {
                            int cf = 0, of = 0;

                            while (imm32e > 0) {
                                cf = r32a & 1;
                                r32a = (r32a >>> 1);
                                if (cf != 0) {
                                    r32a |= (1 << 31);
                                }
                                imm32e--;
                            }

                            // Overflow is the XOR of the two top bits of the result. Rotating 1
                            // right by one gives 0x80000000 with cf 1 and bit 30 clear, so
                            // overflow is 1. setMasked then writes cf to bit 0 and overflow to bit
                            // 11, leaving every other flag as it was.
                            of = ((r32a & (1 << 30)) >>> 30) ^ cf;
                            int flags = (of != 0) ? cf | (1 << 11) : cf;
                            cpu.flags.setMasked(flags, (1 << 11) | (1 << 0));
                        }
                        cpu.modrm.rmOperand.writeDword(r32a);
                        break;
                    }
                    case 4: {
                        int r32a = ShiftLeft2.shiftLeft(cpu, cpu.modrm.rmOperand.getDword(), cpu.fetchUnsignedByte());
                        cpu.modrm.rmOperand.writeDword(r32a);
                        break;
                    }
                    case 5: {
                        int r32a = ShiftRight.shiftRight(cpu, cpu.modrm.rmOperand.getDword(), cpu.fetchUnsignedByte());
                        cpu.modrm.rmOperand.writeDword(r32a);
                        break;
                    }
                    default:
                        System.out.println(String.format("Group 2 - %d", cpu.modrm.regOperand.reg));
                        throw ExceptionPool.obtain(-1, 0);
                }
                break;
            //retn.
            case 0xC3:
                // The popped dword becomes the new instruction pointer through jumpAbsolute; this
                // opcode reads no immediate.
                Jump.jumpAbsolute(cpu, cpu.popDword());
                break;
            case 0xC6:
                OperandMoves.moveImmToOperand(cpu);
                break;
            // MOV r/m32, imm32: decodeModrm must come first, because the immediate follows the
            // ModRM byte and any displacement bytes.
            case 0xC7:
                cpu.decodeModrm();
                cpu.modrm.rmOperand.writeDword(cpu.fetchDword());
                break;
            case 0xCD:
                InterruptHandler.interrupt(cpu);
                break;
            // IRETD in real mode pops three dwords in order: the instruction pointer, the code
            // selector (keeping only the low 16 bits), and the flags, which are written whole.
            case 0xCF: {
                if (cpu.isRealMode()) {
                    cpu.eip = cpu.popDword() & 0xFFFFffff;
                    cpu.loadCs((short) cpu.popDword(), null);
                    cpu.flags.setValue(cpu.popDword());
                } else {
                    if (cpu.isVirtual8086Mode()) {
                        System.err.println("iretl: RETURN-FROM-VIRTUAL-8086-MODE");
                        throw ExceptionPool.obtain(-1, 0);
                    } else {
                        // When bit 14 of the current flags is set, the return is to the previous
                        // task. The link selector is read from the task register; a selector with
                        // bit 2 set, or one outside the GDT, raises exception 10 with the task
                        // register's selector. A link that passes both checks is logged and then
                        // hits the unsupported exception, so this path always throws.
                        if ((cpu.flags.getValue() & (1 << 14)) != 0) {
                            // task-return.
                            System.err.println("iretl: TASK-RETURN");
                            short selector = cpu.tr.readBaseWord();
                            if ((selector & (1 << 2)) != 0 || !cpu.gdt.containsSelector(selector)) {
                                System.err.println("iretl: prev-link is ldt-selector || out-of-range");
                                throw ExceptionPool.obtain(10, cpu.tr.getSelector());
                            }
                            System.out.println(String.format("iretl: prev-link=0x%04x", selector));
                            throw ExceptionPool.obtain(-1, 0);
                        } else {

                            // Otherwise three dwords are popped, instruction pointer, selector and
                            // flags, before any of them is checked, and only the low 16 bits of
                            // the selector dword are kept.
                            int eip = cpu.popDword();
                            int cs = cpu.popDword() & 0xFFFF;
                            int flags = cpu.popDword();

                            // A popped flags value with bit 17 set at CPL 0 returns to
                            // virtual-8086 mode. Flags, selector and instruction pointer are
                            // applied first, then six more dwords are popped in stack order: stack
                            // pointer, SS, ES, DS, FS, GS. SS is popped second but loaded only
                            // after the four data segments, and the stack pointer is set after
                            // that, before CPL becomes 3.
                            if ((flags & (1 << 17)) != 0 && cpu.getCpl() == 0) {
                                cpu.flags.setValue(flags);
                                cpu.loadCs((short) cs, null);
                                cpu.eip = eip & 0xFFFFffff;
                                int esp = cpu.popDword();

                                int ss = cpu.popDword() & 0xFFFF;
                                cpu.loadEs((short) cpu.popDword());
                                cpu.loadDs((short) cpu.popDword());
                                cpu.loadFs((short) cpu.popDword());
                                cpu.loadGs((short) cpu.popDword());
                                cpu.loadSs((short) ss);
                                cpu.gpr[4].setDword(esp);    //ESP
                                cpu.setCpl(3);
                            } else {
                                // Return to same privilege / outer level.
                                if (cs == 0) {
                                    System.err.println("iretl: return code segment selector is null.");
                                    throw ExceptionPool.obtain(13, 0);
                                }

                                // After the null check above, the selector's descriptor is tested
                                // in this order: not a code segment, RPL below CPL, and conforming
                                // with DPL above RPL each raise exception 13, and not present
                                // raises exception 11. The error code cs & 0xfffc is the selector
                                // with its two RPL bits cleared.
                                SegmentDescriptor csd= cpu.getDescriptor((short) cs).toSegmentDescriptor();
                                if (!csd.isCode()) {
                                    System.err.println("iretl: segment descriptor is not code segment.");
                                    throw ExceptionPool.obtain(13, cs & 0xfffc);
                                }

                                int selector_rpl = cs & 3;
                                if (selector_rpl < cpu.getCpl()) {
                                    System.err.println("iretl: CS.RPL < CPL");
                                    throw ExceptionPool.obtain(13, cs & 0xfffc);
                                }

                                if (csd.isCodeConforming()) {
                                    if (csd.getDpl() > selector_rpl) {
                                        System.err.println("iretl: CS.DPL > RPL");
                                        throw ExceptionPool.obtain(13, cs & 0xfffc);
                                    }
                                }

                                if (!csd.isPresent()) {
                                    System.err.println("iretl: CS.P=0");
                                    throw ExceptionPool.obtain(11, cs & 0xfffc);
                                }

                                // Since RPL below CPL was already rejected, this test holds only
                                // when RPL equals CPL. At CPL 0, selector 0x0008 has RPL 0 and
                                // takes this branch, while 0x001B has RPL 3 and reaches the
                                // outer-level branch, which throws the unsupported exception.
                                if (selector_rpl <= cpu.getCpl()) {
                                    // RETURN-TO-SAME-PRIVILEGE-LEVEL
                                    System.out.println("iretl: RETURN-TO-SAME-PRIVILEGE-LEVEL");
                                    int old_mask = cpu.flags.getValue();
                                    // Flags taken from the stack; IF only when CPL <= IOPL, IOPL/VM/VIF/VIP only at CPL 0.
                                    int mask = 2444757;
                                    mask = (cpu.getCpl() <= cpu.flags.getIopl()) ? mask | (1 << 9) : mask;
                                    mask = (cpu.getCpl() == 0) ? mask | 0x1a3000 : mask;

                                    // Bits set in mask come from the popped flags, and the rest
                                    // keep their current values. For example, with mask 0x0F,
                                    // popped 0x05 and current 0xF0, the result is 0xF5.
                                    flags = (flags & mask) | (old_mask & (~mask));
                                    cpu.flags.setValue(flags);
                                    // Here loadCs gets the descriptor already fetched, whereas the
                                    // other loadCs calls in this case pass null.
                                    cpu.loadCs((short) cs, csd);
                                    cpu.eip = eip & 0xFFFFffffl;
                                } else {
                                    System.err.println("iretl: RETURN-OUTER-PRIVILEGE-LEVEL");
                                    throw ExceptionPool.obtain(-1, 0);
                                }

                            }
                        }
                    }
                }
                break;
            }
            case 0xD0:
                OpcodeGroups.execGroup2Unit(cpu);
                break;
            // Group 2 by one: reg 2 is rotate-through-carry done inline, regs 4 and 5 call the
            // shift helpers with count 1, and anything else throws.
            case 0xD1:
                cpu.decodeModrm();
                switch (cpu.modrm.regOperand.reg) {
                    case 2: { // rcl
                        int r32a = cpu.modrm.rmOperand.getDword();

                        // The old carry enters bit 0 and the old bit 31 becomes the new carry; the
                        // loop is written for a count but runs once. Overflow is the new top bit
                        // XOR the new carry. For example, 0x80000000 with carry 0 becomes 0 with
                        // carry 1 and overflow 1, and only flag bits 0 and 11 change.
                        int cf = cpu.flags.getCarryBit();
                        int imm32e = 1;
                        while (imm32e > 0) {
                            int cf_new = r32a >>> 31;
                            r32a <<= 1;
                            r32a |= cf != 0 ? 1 : 0;
                            cf = cf_new;
                            imm32e--;
                        }

                        int of = ((r32a & (1 << 31)) >>> 31) ^ cf;
                        int flags = (of != 0) ? cf | (1 << 11) : cf;

                        cpu.flags.setMasked(flags, (1 << 11) | (1 << 0));
                        cpu.modrm.rmOperand.writeDword(r32a);
                        break;
                    }
                    case 4: {
                        int r32a = ShiftLeft2.shiftLeft(cpu, cpu.modrm.rmOperand.getDword(), 1);
                        cpu.modrm.rmOperand.writeDword(r32a);
                        break;
                    }
                    case 5: {
                        int r32a = ShiftRight.shiftRight(cpu, cpu.modrm.rmOperand.getDword(), 1);
                        cpu.modrm.rmOperand.writeDword(r32a);
                        break;
                    }
                    default:
                        System.out.println(String.format("Group 2 - %d", cpu.modrm.regOperand.reg));
                        throw ExceptionPool.obtain(-1, 0);
                }
                break;
            case 0xD2:
                OpcodeGroups.execGroup2Reg(cpu);
                break;
            case 0xD4:
                AsciiAdjust.aam(cpu);
                break;
            case 0xD5:
                AsciiAdjust.aad(cpu);
                break;
            // Each of the D8 to DF escape bytes goes to its own Instruction object held on the
            // Cpu.
            case 0xD8:
                cpu.escapeD8.execute(cpu);
                break;
            case 0xD9:
                cpu.escapeD9.execute(cpu);
                break;
            case 0xDA:
                cpu.escapeDA.execute(cpu);
                break;
            case 0xDB:
                cpu.escapeDB.execute(cpu);
                break;
            case 0xDC:
                cpu.escapeDC.execute(cpu);
                break;
            case 0xDD:
                cpu.escapeDD.execute(cpu);
                break;
            case 0xDE:
                cpu.escapeDE.execute(cpu);
                break;
            case 0xDF:
                cpu.escapeDF.execute(cpu);
                break;
            // LOOP decrements the count before testing it: a count of 1 falls through with the
            // count at 0, while a count of 0 wraps to all ones and jumps. addressSize32 chooses
            // between the full gpr[1] and its low word.
            case 0xE2: {
                byte offs = cpu.fetchByte();
                if (cpu.addressSize32) {
                    cpu.gpr[1].decrementDword();
                    if (cpu.gpr[1].getDword() != 0) {
                        Jump.jumpRelative(cpu, offs);
                    }
                } else {
                    cpu.gpr[1].decrementWord();
                    if (cpu.gpr[1].getWord() != 0) {
                        Jump.jumpRelative(cpu, offs);
                    }
                }
                break;
            }
            // No decrement here: the jump is taken only when the count, full register or low word
            // per addressSize32, is already zero.
            case 0xE3: {
                byte offs = cpu.fetchByte();
                if (cpu.addressSize32) {
                    if (cpu.gpr[1].getDword() == 0) {
                        Jump.jumpRelative(cpu, offs);
                    }
                } else {
                    if (cpu.gpr[1].getWordUnsigned() == 0) {
                        Jump.jumpRelative(cpu, offs);
                    }
                }
                break;
            }
            case 0xE4:
                MemAccum.inAccDirect(cpu);
                break;
            // Dword port I/O: E5 and E7 take the port from an unsigned immediate byte, 0 to 255,
            // while ED and EF below use the unsigned low word of gpr[2].
            case 0xE5:
                cpu.gpr[0].setDword(cpu.inDword(cpu.fetchUnsignedByte()));
                break;
            case 0xE6:
                MemAccum.outAccDirect(cpu);
                break;
            case 0xE7:
                cpu.writePortDword(cpu.fetchUnsignedByte(), cpu.gpr[0].getDword());
                break;
            // CALL rel32 fetches the displacement before eip is pushed, so the pushed return
            // address is eip after the four displacement bytes have been consumed.
            case 0xE8:
                int relative = cpu.fetchDword();
                cpu.pushDword((int) cpu.eip);
                Jump.jumpRelative(cpu, relative);
                break;
            case 0xEB: {
                byte offset = cpu.fetchByte();
                Jump.jumpRelative(cpu, offset);
                break;
            }
            case 0xEC:
                MemAccum.inAccIndirect(cpu);
                break;
            case 0xED:
                cpu.gpr[0].setDword(cpu.inDword(cpu.gpr[2].getWordUnsigned()));
                break;
            case 0xEE:
                MemAccum.outAccIndirect(cpu);
                break;
            case 0xEF:
                cpu.writePortDword(cpu.gpr[2].getWordUnsigned(), cpu.gpr[0].getDword());
                break;
            // A LOCK prefix is not accepted here: this opcode always throws the unsupported
            // exception.
            case 0xF0:
                throw ExceptionPool.obtain(-1, 0);
            case 0xF1:
                cpu.extensionHandler.execute(cpu);
                break;
            // The F2 and F3 prefixes go to RepeatDispatch. The string cases above read
            // cpu.repeating and cpu.repeatUntilZero when deciding whether to loop and when to
            // stop.
            case 0xF2:
                RepeatDispatch.repeatWhileNotZero(cpu);
                break;
            case 0xF3:
                RepeatDispatch.repeatWhileZero(cpu);
                break;
            case 0xF4:
                cpu.halt();
                break;
            case 0xF5:
                Flags.complementCarry(cpu);
                break;
            case 0xF6:
                OpcodeGroups.execGroup3Byte(cpu);
                break;
            // Group 3 dword: reg 0 is TEST with imm32, 2 NOT, 3 NEG, 4 unsigned MUL and 6 unsigned
            // DIV, while 1, 5 and 7 throw. Only TEST reads an immediate, and it does so after
            // decodeModrm.
            case 0xF7:
                cpu.decodeModrm();
                switch (cpu.modrm.regOperand.reg) {
                    case 0: {
                        AndOps.andInt(cpu, cpu.modrm.rmOperand.getDword(), cpu.fetchDword());
                        break;
                    }
                    case 2: {
                        // NOT writes the complement without calling any flag helper, so the flags
                        // keep their values.
                        int ebx = ~cpu.modrm.rmOperand.getDword();
                        cpu.modrm.rmOperand.writeDword(ebx);
                        break;
                    }
                    case 3: {
                        // NEG: subtract32 computes 0 minus the value. setFlagsLong then gets the
                        // zero-extended result and a word holding bit 4 of value XOR result, plus
                        // bit 31 of value AND result shifted down to bit 11. Carry is finally set
                        // unless the value was 0. For 0x80000000 the result is 0x80000000, the
                        // second term is 0x800, and carry is set.
                        int reg32a = cpu.modrm.rmOperand.getDword();
                        int res32a = SubtractOps.subtract32(cpu, 0, reg32a);
                        ArithFlags.setFlagsLong(cpu, res32a & 0xffffffffL, ((reg32a ^ res32a) & 0x10) | ((reg32a & res32a) >>> 20 & 0x800));
                        if (reg32a == 0) cpu.flags.clearCarry();
                        else cpu.flags.setCarry();
                        cpu.modrm.rmOperand.writeDword(res32a);
                        break;
                    }
                    case 4: {
                        // MUL masks both operands to 32 bits after the long cast, which would
                        // otherwise sign-extend them, so 0xFFFFFFFF counts as 4294967295. Carry
                        // and overflow are both set exactly when the upper 32 bits of the product
                        // are nonzero. For example, 0x10000 times 0x10000 leaves gpr[0] at 0 and
                        // gpr[2] at 1, with both flags set.
                        long eax = (long) cpu.gpr[0].getDword();
                        long reg32 = (long) cpu.modrm.rmOperand.getDword();
                        long res32 = (reg32 & 0xffffffffL) * (eax & 0xffffffffL);
                        if ((res32 & 0xffFFffFF00000000l ) != 0) {
                            cpu.flags.setMasked((1 << 0) | (1 << 11), (1 << 0) | (1 << 11));
                        } else {
                            cpu.flags.setMasked(0, (1 << 0) | (1 << 11));
                        }
                        cpu.gpr[0].setDword((int) res32);
                        cpu.gpr[2].setDword((int) (res32 >>> 32));
                        break;
                    }
                    case 6: { //div.
                        // DIV forms the dividend gpr[2]:gpr[0] as one 64-bit value; the sign
                        // extension from the long cast does no harm, because the shift by 32
                        // pushes those bits out. A zero divisor, or a quotient above 0xFFFFFFFF,
                        // raises exception 0 before any register changes. For example, gpr[2] 1,
                        // gpr[0] 0 and divisor 1 give quotient 0x100000000 and throw.
                        long eax = (cpu.gpr[0].getDword() & 0xffffffffl) | (((long)cpu.gpr[2].getDword()) << 32l);
                        long ebx = cpu.modrm.rmOperand.getDword() & 0xffffffffl;
                        if (ebx == 0){
                            // #DE
                            throw ExceptionPool.obtain(0,0);
                        }

                        long quotient = Long.divideUnsigned(eax, ebx);
                        long remainder = Long.remainderUnsigned(eax, ebx);
                        
                        //check high order 32bit quotient.
                        if (Long.compareUnsigned(quotient, 0xffFFffFFl) > 0) {
                            // overflow.
                            // #DE
                            throw ExceptionPool.obtain(0, 0);
                        }

                        cpu.gpr[0].setDword((int) quotient);
                        cpu.gpr[2].setDword((int) remainder);
                        break;
                    }
                    default:
                        System.out.println(String.format("Group 3 - %d", cpu.modrm.regOperand.reg));
                        throw ExceptionPool.obtain(-1, 0);
                }
                break;
            // Each single-flag instruction from F5 to FD is delegated to a static Flags helper.
            case 0xF8:
                Flags.clearCarry(cpu);
                break;
            case 0xF9:
                Flags.setCarry(cpu);
                break;
            case 0xFA:
                Flags.clearInterrupt(cpu);
                break;
            case 0xFB:
                Flags.setInterrupt(cpu);
                break;
            case 0xFC:
                Flags.clearDirection(cpu);
                break;
            case 0xFD:
                Flags.setDirection(cpu);
                break;
            case 0xFE:
                OpcodeGroups.execGroup4(cpu);
                break;
            // Group 5: reg 0 increments the r/m dword and writes it back, reg 6 pushes it, and any
            // other reg value throws.
            case 0xFF:
                cpu.decodeModrm();
                switch (cpu.modrm.regOperand.reg) {
                    case 0: {
                        int ebx = Increment.incrementDword(cpu, cpu.modrm.rmOperand.getDword());
                        cpu.modrm.rmOperand.writeDword(ebx);
                        break;
                    }
                    case 6:
                        int ebx = cpu.modrm.rmOperand.getDword();
                        cpu.pushDword(ebx);
                        break;
                    default:
                        System.out.println(String.format("Group 5 - %d", cpu.modrm.regOperand.reg));
                        throw ExceptionPool.obtain(-1, 0);
                }
                break;
            default:
                System.err.println("Instruction32");
                // Opcodes not listed above are logged and handed to undefinedOp without any
                // further decoding here.
                cpu.undefinedOp.execute(cpu);
                break;
        }
    }
}
