/*
 * Carries out the instruction whose first byte is already in cpu.opcode, for 16-bit operands,
 * through one switch in execute. Word forms of arithmetic, moves, stack, string, jump and port
 * opcodes are mostly written inline. Byte forms, prefixes, groups and several others are passed to
 * static helpers that take the Cpu. Inline cases fetch further instruction bytes with decodeModRm,
 * readByte and readWord, so they must read in encoding order: ModRM and its displacement first,
 * then any immediate. Results go back through modRm.reg, modRm.rm, the gp array and cpu.flags, and
 * faults leave as exceptions taken from ExceptionPool.
 */
package cpu.ops;

import emu.cpu.Cpu;
import emu.cpu.CpuException;
import emu.cpu.ExceptionPool;
import emu.cpu.Flags;

/** Executes a one-byte opcode with 16-bit operands. */
public final class OpcodeDispatcher implements Instruction {
	/**
	 * Opcodes with no case here, including the byte forms handled by helpers elsewhere, fall
	 * through to undefinedOp in the default branch.
	 */
	@Override
	public final void execute(Cpu cpu) throws CpuException {
		// cpu.opcode is compared as an int. Only case 15 changes it, before passing control on.
		switch(cpu.opcode) {
			case 0: Add.addRmReg(cpu); break;
			// decodeModRm must run first so that modRm.rm and modRm.reg describe this instruction.
			// The sum of the two is written back to modRm.rm.
			case 1: {cpu.decodeModRm();short result=Add.add(cpu, cpu.modRm.rm.read(), cpu.modRm.reg.readValue());cpu.modRm.rm.write(result);break;}
			case 2: Add.addRegRm(cpu); break;
			// Same sum with the roles swapped: modRm.reg receives the result and modRm.rm is only
			// read.
			case 3: {cpu.decodeModRm();short result=Add.add(cpu, cpu.modRm.reg.readValue(), cpu.modRm.rm.read());cpu.modRm.reg.write(result);break;}
			case 4: Add.addAccImm(cpu); break;
			// No ModRM byte follows this opcode, so readWord takes the immediate straight after
			// it; gp[0] is both source and destination.
			case 5: {short result=Add.add(cpu, cpu.gp[0].getWord(), cpu.readWord());cpu.gp[0].setWord(result);break;}
			// pushSegment takes an index; opcodes 6, 14, 22 and 30 pass 0 through 3 in turn.
			case 6: Push.pushSegment(0, cpu); break;
			// The popped word goes through setEs rather than a plain store, so whatever setEs does
			// with a new value also happens here.
			case 7: cpu.setEs(cpu.pop()); break;
			case 8: Or.orRmReg(cpu); break;
			case 9: {cpu.decodeModRm();short result=Or.or(cpu, cpu.modRm.rm.read(), cpu.modRm.reg.readValue());cpu.modRm.rm.write(result);break;}
			case 10: Or.orRegRm(cpu); break;
			case 11: {cpu.decodeModRm();short result=Or.or(cpu, cpu.modRm.reg.readValue(), cpu.modRm.rm.read());cpu.modRm.reg.write(result);break;}
			case 12: Or.orAccImm(cpu); break;
			case 13: {short result=Or.or(cpu, cpu.gp[0].getWord(), cpu.readWord());cpu.gp[0].setWord(result);break;}
			case 14: Push.pushSegment(1, cpu); break;
			// Two-byte form: the next byte is read unsigned and ORed with 0xf00, so a following
			// 0x84 makes opcode 0xf84, and dispatcher3 then runs on that value. Anything reading
			// cpu.opcode afterwards sees the combined value, not 15.
			case 15: cpu.opcode = cpu.readByteUnsigned() | 0xf00;cpu.dispatcher3.execute(cpu);break;
			case 16: AddCarry.adcRmReg(cpu); break;
			// Mirrors case 1 using AddCarry.adc, so the result again lands in modRm.rm.
			case 17: {cpu.decodeModRm();short result=AddCarry.adc(cpu, cpu.modRm.rm.read(), cpu.modRm.reg.readValue());cpu.modRm.rm.write(result);break;}
			case 18: AddCarry.adcRegRm(cpu); break;
			// Mirrors case 3: modRm.reg is the first operand and the destination.
			case 19: {cpu.decodeModRm();short result=AddCarry.adc(cpu, cpu.modRm.reg.readValue(), cpu.modRm.rm.read());cpu.modRm.reg.write(result);break;}
			case 20: AddCarry.adcAccImm(cpu); break;
			case 21: {short result=AddCarry.adc(cpu, cpu.gp[0].getWord(), cpu.readWord());cpu.gp[0].setWord(result);break;}
			case 22: Push.pushSegment(2, cpu); break;
			// After loading SS, skipInterrupt is set so that an interrupt cannot split this
			// instruction from the next one, which normally reloads the stack pointer.
			case 23: cpu.setSs(cpu.pop()); cpu.skipInterrupt=true;break;
			case 24: SubBorrow.sbbRmReg(cpu); break;
			// Unlike add, order changes the value here: modRm.rm is the first operand passed to
			// SubBorrow.sbb and also receives the result.
			case 25: {cpu.decodeModRm();short result=SubBorrow.sbb(cpu, cpu.modRm.rm.read(), cpu.modRm.reg.readValue());cpu.modRm.rm.write(result);break;}
			case 26: SubBorrow.sbbRegRm(cpu); break;
			// Reversed roles: modRm.reg is the first operand and the destination, modRm.rm the
			// second.
			case 27: {cpu.decodeModRm();short result=SubBorrow.sbb(cpu, cpu.modRm.reg.readValue(), cpu.modRm.rm.read());cpu.modRm.reg.write(result);break;}
			case 28: SubBorrow.sbbAccImm(cpu); break;
			case 29: {short result=SubBorrow.sbb(cpu, cpu.gp[0].getWord(), cpu.readWord());cpu.gp[0].setWord(result);break;}
			case 30: Push.pushSegment(3, cpu); break;
			case 31: cpu.setDs(cpu.pop()); break;
			case 32: AndOps.andRmRegister(cpu); break;
			// The order of the AND operands does not change the value, only which operand is
			// written.
			case 33: {cpu.decodeModRm();short result=AndOps.andShort(cpu, cpu.modRm.rm.read(), cpu.modRm.reg.readValue());cpu.modRm.rm.write(result);break;}
			case 34: AndOps.andRegisterRm(cpu); break;
			case 35: {cpu.decodeModRm();short result=AndOps.andShort(cpu, cpu.modRm.reg.readValue(), cpu.modRm.rm.read());cpu.modRm.reg.write(result);break;}
			case 36: AndOps.andAccumulatorByte(cpu); break;
			case 37: {short result=AndOps.andShort(cpu, cpu.gp[0].getWord(), cpu.readWord());cpu.gp[0].setWord(result);break;}
			// Opcodes 38, 46, 54, 62, 100 and 101 pass the fixed indices 0 through 5 to
			// RepeatDispatch.execWithRegister.
			case 38: RepeatDispatch.execWithRegister(0, cpu); break;
			// DAA: decimal adjust AL after addition
			case 39: {final int al=cpu.gp[0].getLowUnsigned();final int oldCarry=cpu.flags.getCarryBit();int aladjust=0;int carryadj=0;int auxadj=0;if ((( (al & 0xf)) > 9) | cpu.flags.isAuxCarry()) {aladjust=al+0x06;auxadj=16;}else{aladjust=al;}if ((al>0x99) | (oldCarry != 0)){carryadj = 1;aladjust+=0x60;}else{carryadj=0;}cpu.gp[0].setLowByte((byte)aladjust);AsciiAdjust.setLogicFlags8(cpu, (byte)aladjust);cpu.flags.setMaskedFlags(auxadj|carryadj,17);break;}
			case 40: SubtractOps.subRmReg(cpu); break;
			// modRm.rm is the minuend and is overwritten, so with 5 in modRm.rm and 3 in modRm.reg
			// the stored value is 2.
			case 41: {cpu.decodeModRm();short result=SubtractOps.subtract16(cpu, cpu.modRm.rm.read(), cpu.modRm.reg.readValue());cpu.modRm.rm.write(result);break;}
			case 42: SubtractOps.subRegRm(cpu); break;
			// Reversed form: modRm.reg is the minuend and takes the difference.
			case 43: {cpu.decodeModRm();short result=SubtractOps.subtract16(cpu, cpu.modRm.reg.readValue(), cpu.modRm.rm.read());cpu.modRm.reg.write(result);break;}
			case 44: SubtractOps.subAccImm(cpu); break;
			case 45: {short result=SubtractOps.subtract16(cpu, cpu.gp[0].getWord(), cpu.readWord());cpu.gp[0].setWord(result);break;}
			case 46: RepeatDispatch.execWithRegister(1, cpu); break;
			case 48: Xor.xorRmReg(cpu); break;
			case 49: {cpu.decodeModRm();short result=Xor.xor(cpu, cpu.modRm.rm.read(), cpu.modRm.reg.readValue());cpu.modRm.rm.write(result);break;}
			case 50: Xor.xorRegRm(cpu); break;
			case 51: {cpu.decodeModRm();short result=Xor.xor(cpu, cpu.modRm.reg.readValue(), cpu.modRm.rm.read());cpu.modRm.reg.write(result);break;}
			case 52: Xor.xorAccImm(cpu); break;
			case 53: {short result=Xor.xor(cpu, cpu.gp[0].getWord(), cpu.readWord());cpu.gp[0].setWord(result);break;}
			case 54: RepeatDispatch.execWithRegister(2, cpu); break;
			// AAA: ASCII adjust after addition
			case 55: {final int al=cpu.gp[0].getLow();final int ah=cpu.gp[0].getHigh();int aladjust2=0;int ahadjust2=0;if (( ((al & 0xf)) > 9) | cpu.flags.isAuxCarry()) {aladjust2 = al+0x06;ahadjust2=ah+0x01;cpu.flags.setMaskedFlags(17, 17);}else{aladjust2=al;ahadjust2=ah;cpu.flags.setMaskedFlags(0, 17);}cpu.gp[0].setHigh((byte)ahadjust2);cpu.gp[0].setLow((byte)( (aladjust2 & 0xf)));break;}
			case 56: Exchange2.compareRmReg(cpu); break;
			// subtract16 runs only for its effect on flags; the difference is dropped and neither
			// operand is written.
			case 57: cpu.decodeModRm();SubtractOps.subtract16(cpu, cpu.modRm.rm.read(), cpu.modRm.reg.readValue());break;
			case 58: Exchange2.compareRegRm(cpu); break;
			// Flags-only compare with the operands in reverse order, which changes the flags but
			// still stores nothing.
			case 59: cpu.decodeModRm();SubtractOps.subtract16(cpu, cpu.modRm.reg.readValue(), cpu.modRm.rm.read());break;
			case 60: Exchange2.compareAccImm(cpu); break;
			// Compares gp[0] with the immediate word; as in case 57 nothing is stored.
			case 61: SubtractOps.subtract16(cpu, cpu.gp[0].getWord(), cpu.readWord());break;
			case 62: RepeatDispatch.execWithRegister(3, cpu); break;
			// AAS: ASCII adjust after subtraction
			case 63: {byte al=cpu.gp[0].getLow();byte ah=cpu.gp[0].getHigh();if (( ((al & 0xf)) > 9) | cpu.flags.isAuxCarry()){al-=0x06;ah--;cpu.flags.setMaskedFlags(17, 17);}else{cpu.flags.setMaskedFlags(0, 17);}cpu.gp[0].setHigh(ah);cpu.gp[0].setLow( (byte)(al & 0xf));break;}
			// Opcodes 64 to 71 map to index opcode minus 64. The decrement, push and pop runs
			// below follow the same pattern from their own base.
			case 64: Increment.incrementWordRegister(0, cpu); break;
			case 65: Increment.incrementWordRegister(1, cpu); break;
			case 66: Increment.incrementWordRegister(2, cpu); break;
			case 67: Increment.incrementWordRegister(3, cpu); break;
			case 68: Increment.incrementWordRegister(4, cpu); break;
			case 69: Increment.incrementWordRegister(5, cpu); break;
			case 70: Increment.incrementWordRegister(6, cpu); break;
			case 71: Increment.incrementWordRegister(7, cpu); break;
			case 72: Decrement.decrementReg16(0, cpu); break;
			case 73: Decrement.decrementReg16(1, cpu); break;
			case 74: Decrement.decrementReg16(2, cpu); break;
			case 75: Decrement.decrementReg16(3, cpu); break;
			case 76: Decrement.decrementReg16(4, cpu); break;
			case 77: Decrement.decrementReg16(5, cpu); break;
			case 78: Decrement.decrementReg16(6, cpu); break;
			case 79: Decrement.decrementReg16(7, cpu); break;
			case 80: Push.pushRegister16(0, cpu); break;
			case 81: Push.pushRegister16(1, cpu); break;
			case 82: Push.pushRegister16(2, cpu); break;
			case 83: Push.pushRegister16(3, cpu); break;
			case 84: Push.pushRegister16(4, cpu); break;
			case 85: Push.pushRegister16(5, cpu); break;
			case 86: Push.pushRegister16(6, cpu); break;
			case 87: Push.pushRegister16(7, cpu); break;
			// Pops go through StackMoves.popIntoReg rather than the cpu.pop and setWord pair that
			// other inline pops use.
			case 88: StackMoves.popIntoReg(0, cpu); break;
			case 89: StackMoves.popIntoReg(1, cpu); break;
			case 90: StackMoves.popIntoReg(2, cpu); break;
			case 91: StackMoves.popIntoReg(3, cpu); break;
			case 92: StackMoves.popIntoReg(4, cpu); break;
			case 93: StackMoves.popIntoReg(5, cpu); break;
			case 94: StackMoves.popIntoReg(6, cpu); break;
			case 95: StackMoves.popIntoReg(7, cpu); break;
			// PUSHA: the stack pointer is pushed with its value before the first push
			case 96: {final short oldSp=cpu.gp[4].getWord();cpu.push(cpu.gp[0].getWord());cpu.push(cpu.gp[1].getWord());cpu.push(cpu.gp[2].getWord());cpu.push(cpu.gp[3].getWord());cpu.push(oldSp);cpu.push(cpu.gp[5].getWord());cpu.push(cpu.gp[6].getWord());cpu.push(cpu.gp[7].getWord());break;}
			// POPA: the saved stack pointer is discarded
			case 97: cpu.gp[7].setWord(cpu.pop());cpu.gp[6].setWord(cpu.pop());cpu.gp[5].setWord(cpu.pop());cpu.pop();cpu.gp[3].setWord(cpu.pop());cpu.gp[2].setWord(cpu.pop());cpu.gp[1].setWord(cpu.pop());cpu.gp[0].setWord(cpu.pop());break;
			case 100: RepeatDispatch.execWithRegister(4, cpu); break;
			case 101: RepeatDispatch.execWithRegister(5, cpu); break;
			// Both size prefixes go to RepeatDispatch. This class only reads cpu.addressSize32 and
			// never sets it.
			case 102: RepeatDispatch.operandSizePrefix(cpu); break;
			case 103: RepeatDispatch.addressSizePrefix(cpu); break;
			// Pushes the immediate word exactly as read.
			case 104: cpu.push(cpu.readWord());break;
			// modRm.rm times the immediate word; the int product is cut to its low 16 bits before
			// going to modRm.reg, so 0x0200 times 0x0100 gives 0x20000 and 0x0000 is stored. The
			// immediate is read after decodeModRm so that displacement bytes are consumed first.
			case 105: {cpu.decodeModRm();int product=Multiply.multiplyShort(cpu, cpu.modRm.rm.read(), cpu.readWord());cpu.modRm.reg.write((short)product);break;}
			// readByte yields a signed byte and the cast to short sign-extends it, so 0xFE is
			// pushed as 0xFFFE.
			case 106: cpu.push((short)cpu.readByte());break;
			// Like case 105, but the immediate is one signed byte widened to short.
			case 107: {cpu.decodeModRm();int product=Multiply.multiplyShort(cpu, cpu.modRm.rm.read(), (short)cpu.readByte());cpu.modRm.reg.write((short)product);break;}
			case 108: ByteStringOps.repeatInputStringByte(cpu); break;
			case 110: RepeatOps.execute(cpu); break;
			// Each conditional jump reads its signed displacement byte before testing flags, so
			// the byte is consumed whether or not the jump is taken.
			case 112: {final byte displacement=cpu.readByte();if(cpu.flags.isOverflow()) Jump.jumpShort(cpu, displacement);break;}
			case 113: {final byte displacement=cpu.readByte();if(!cpu.flags.isOverflow()) Jump.jumpShort(cpu, displacement);break;}
			case 114: {final byte displacement=cpu.readByte();if(cpu.flags.isCarry()) Jump.jumpShort(cpu, displacement);break;}
			case 115: {final byte displacement=cpu.readByte();if(!cpu.flags.isCarry()) Jump.jumpShort(cpu, displacement);break;}
			case 116: {final byte displacement=cpu.readByte();if(cpu.flags.isZero()) Jump.jumpShort(cpu, displacement);break;}
			case 117: {final byte displacement=cpu.readByte();if(!cpu.flags.isZero()) Jump.jumpShort(cpu, displacement);break;}
			// Taken when carry or zero is set; case 119 is the exact negation.
			case 118: {final byte displacement=cpu.readByte();if(cpu.flags.isCarry() || cpu.flags.isZero()) Jump.jumpShort(cpu, displacement);break;}
			case 119: {final byte displacement=cpu.readByte();if(!(cpu.flags.isCarry() || cpu.flags.isZero())) Jump.jumpShort(cpu, displacement);break;}
			case 120: {final byte displacement=cpu.readByte();if(cpu.flags.isSign()) Jump.jumpShort(cpu, displacement);break;}
			case 121: {final byte displacement=cpu.readByte();if(!cpu.flags.isSign()) Jump.jumpShort(cpu, displacement);break;}
			case 122: {final byte displacement=cpu.readByte();if(cpu.flags.isParity()) Jump.jumpShort(cpu, displacement);break;}
			case 123: {final byte displacement=cpu.readByte();if(!cpu.flags.isParity()) Jump.jumpShort(cpu, displacement);break;}
			// Taken when sign and overflow differ; case 125 is the negation.
			case 124: {final byte displacement=cpu.readByte();if(cpu.flags.isSign() != cpu.flags.isOverflow()) Jump.jumpShort(cpu, displacement);break;}
			case 125: {final byte displacement=cpu.readByte();if(cpu.flags.isSign() == cpu.flags.isOverflow()) Jump.jumpShort(cpu, displacement);break;}
			// Adds the zero flag to the sign-not-equal-overflow test of case 124; case 127 is the
			// negation.
			case 126: {final byte displacement=cpu.readByte();if(cpu.flags.isZero() || (cpu.flags.isSign() != cpu.flags.isOverflow())) Jump.jumpShort(cpu, displacement);break;}
			case 127: {final byte displacement=cpu.readByte();if(!(cpu.flags.isZero()) && (cpu.flags.isSign() == cpu.flags.isOverflow())) Jump.jumpShort(cpu, displacement);break;}
			case 128: OpcodeGroups.execGroup1(cpu); break;
			// opExt from the ModRM byte picks the operation. Each branch reads the immediate word
			// only after decodeModRm. Ext 7 subtracts for flags only and writes nothing.
			case 129: cpu.decodeModRm();switch(cpu.modRm.reg.opExt){case 0: {short result=Add.add(cpu, cpu.modRm.rm.read(), cpu.readWord());cpu.modRm.rm.write(result);break;}case 1: {short result=Or.or(cpu, cpu.modRm.rm.read(), cpu.readWord());cpu.modRm.rm.write(result);break;}case 2: {short result=AddCarry.adc(cpu, cpu.modRm.rm.read(), cpu.readWord());cpu.modRm.rm.write(result);break;}case 3: {short result=SubBorrow.sbb(cpu, cpu.modRm.rm.read(), cpu.readWord());cpu.modRm.rm.write(result);break;}case 4: {short result=AndOps.andShort(cpu, cpu.modRm.rm.read(), cpu.readWord());cpu.modRm.rm.write(result);break;}case 5: {short result=SubtractOps.subtract16(cpu, cpu.modRm.rm.read(), cpu.readWord());cpu.modRm.rm.write(result);break;}case 6: {short result=Xor.xor(cpu, cpu.modRm.rm.read(), cpu.readWord());cpu.modRm.rm.write(result);break;}case 7: SubtractOps.subtract16(cpu, cpu.modRm.rm.read(), cpu.readWord());break;default: System.out.println(String.format("Group 1 - %d", cpu.modRm.reg.opExt)); throw ExceptionPool.obtain(-1, 0);}break;
			case 130: OpcodeGroups.execGroup1(cpu); break;
			// Same group with a one-byte immediate from readByte, passed where a short is taken,
			// so it is sign-extended: 0xFF acts as 0xFFFF.
			case 131: cpu.decodeModRm();switch(cpu.modRm.reg.opExt){case 0: {short result=Add.add(cpu, cpu.modRm.rm.read(), cpu.readByte());cpu.modRm.rm.write(result);break;}case 1: {short result=Or.or(cpu, cpu.modRm.rm.read(), cpu.readByte());cpu.modRm.rm.write(result);break;}case 2: {short result=AddCarry.adc(cpu, cpu.modRm.rm.read(), cpu.readByte());cpu.modRm.rm.write(result);break;}case 3: {short result=SubBorrow.sbb(cpu, cpu.modRm.rm.read(), cpu.readByte());cpu.modRm.rm.write(result);break;}case 4: {short result=AndOps.andShort(cpu, cpu.modRm.rm.read(), cpu.readByte());cpu.modRm.rm.write(result);break;}case 5: {short result=SubtractOps.subtract16(cpu, cpu.modRm.rm.read(), cpu.readByte());cpu.modRm.rm.write(result);break;}case 6: {short result=Xor.xor(cpu, cpu.modRm.rm.read(), cpu.readByte());cpu.modRm.rm.write(result);break;}case 7: SubtractOps.subtract16(cpu, cpu.modRm.rm.read(), cpu.readByte());break;default: System.out.println(String.format("Group 1 - %d", cpu.modRm.reg.opExt)); throw ExceptionPool.obtain(-1, 0);}break;
			case 132: Cmp.testRmReg(cpu); break;
			// andShort runs for its flags and the result is discarded.
			case 133: cpu.decodeModRm();AndOps.andShort(cpu, cpu.modRm.rm.read(), cpu.modRm.reg.readValue());break;
			case 134: Exchange.exchangeRmReg(cpu); break;
			// The reg value is saved before reg is overwritten; otherwise both operands would end
			// up holding the old modRm.rm value.
			case 135: {cpu.decodeModRm();final short regValue=cpu.modRm.reg.readValue();cpu.modRm.reg.write(cpu.modRm.rm.read());cpu.modRm.rm.write(regValue);break;}
			case 136: OperandMoves.moveRegToRm(cpu); break;
			// Plain word copy from modRm.reg to modRm.rm; flags are not touched.
			case 137: cpu.decodeModRm();cpu.modRm.rm.write(cpu.modRm.reg.readValue());break;
			case 138: OperandMoves.moveRmToReg(cpu); break;
			case 139: cpu.decodeModRm();cpu.modRm.reg.write(cpu.modRm.rm.read());break;
			// Writes the segment selector chosen by the reg field into modRm.rm.
			case 140: cpu.decodeModRm();cpu.modRm.rm.write(cpu.modRm.reg.readSegmentSelector());break;
			// Only an address is computed. A register operand has no offset, so it throws
			// ExceptionPool.obtain(6, 0); otherwise the offset itself, not the memory at it, is
			// written, cut to 16 bits.
			case 141: cpu.decodeModRm();if(cpu.modRm.rm.isRegister()) throw ExceptionPool.obtain(6, 0);cpu.modRm.reg.write((short)cpu.modRm.rm.getOffset());break;
			case 142: OperandMoves.moveToSegment(cpu); break;
			// decodeModRm runs before the pop, so the ModRM byte and any displacement are read and
			// the operand resolved first.
			case 143: cpu.decodeModRm();cpu.modRm.rm.write(cpu.pop());break;
			// No operation.
			case 144: break;
			// Opcodes 145 to 151 exchange gp[0] with index opcode minus 144; 144 itself is the
			// no-op above.
			case 145: Exchange.exchangeAccReg(1, cpu); break;
			case 146: Exchange.exchangeAccReg(2, cpu); break;
			case 147: Exchange.exchangeAccReg(3, cpu); break;
			case 148: Exchange.exchangeAccReg(4, cpu); break;
			case 149: Exchange.exchangeAccReg(5, cpu); break;
			case 150: Exchange.exchangeAccReg(6, cpu); break;
			case 151: Exchange.exchangeAccReg(7, cpu); break;
			// getLow returns a signed byte, so the cast sign-extends it: a low byte of 0x80 makes
			// the word 0xFF80, and 0x7F makes 0x007F.
			case 152: cpu.gp[0].setWord((short)cpu.gp[0].getLow());break;
			// gp[2] is filled with all ones when gp[0] is negative and with zero otherwise; 0x8000
			// gives 0xFFFF and 0x7FFF gives 0.
			case 153: cpu.gp[2].setWord(cpu.gp[0].getWord()<0 ? (short)-1 : (short)0);break;
			// The offset word comes before the segment word in the instruction bytes, so it is
			// read first; farCall then receives segment before offset.
			case 154: {final int offset=cpu.readWordUnsigned();FarCallInstructions.farCall(cpu, false, cpu.readWord(), offset);break;}
			// Only WaitOps.announce runs; no Cpu state is changed here.
			case 155: WaitOps.announce(); break;
			case 156: Flags.pushFlags(cpu); break;
			case 157: Flags.popFlags(cpu); break;
			case 158: Flags.loadFlags(cpu); break;
			case 159: Flags.storeFlags(cpu); break;
			case 160: OperandMoves.loadAccFromOffset(cpu); break;
			// The offset is a dword when addressSize32 is set and an unsigned word otherwise. It
			// is then passed to readWord together with 7; case 163 uses the same pair to store.
			case 161: {final int offset=cpu.addressSize32 ? cpu.readDword() : cpu.readWordUnsigned();cpu.gp[0].setWord(cpu.readWord(7, offset));break;}
			case 162: OperandMoves.storeAccToOffset(cpu); break;
			case 163: {final int offset=cpu.addressSize32 ? cpu.readDword() : cpu.readWordUnsigned();cpu.writeWord(7, offset, cpu.gp[0].getWord());break;}
			case 164: WordStringOps.repeatMoveStringByte(cpu); break;
			// Without a repeat prefix one move runs. With it, moves repeat while gp[1] is nonzero,
			// and each move is followed by a decrement and advance(1); a zero count runs no move.
			// The 16-bit form tests only the unsigned low word, so a dword count of 0x00010000
			// runs no step there.
			case 165: if(cpu.repeating){if(cpu.addressSize32){while(cpu.gp[1].getDword()!=0){WordStringOps.moveStringWord32(cpu);cpu.gp[1].decrementDword();cpu.advance(1);}}else{while(cpu.gp[1].getWordUnsigned()!=0){WordStringOps.moveStringWord(cpu);cpu.gp[1].decrementWord();cpu.advance(1);}}}else if(cpu.addressSize32){WordStringOps.moveStringWord32(cpu);}else{WordStringOps.moveStringWord(cpu);}break;
			case 166: StringOps.repeatCompareStringByte(cpu); break;
			// Under a rep prefix, the loop ends when the count in gp[1] reaches zero, or when the
			// zero flag no longer matches repeatUntilZero after a step. A zero count runs no step.
			case 167: if(cpu.repeating){if(cpu.addressSize32){throw ExceptionPool.obtain(-1,0);}else{while(cpu.gp[1].getWordUnsigned()!=0 ){StringOps.compareStringWord(cpu);cpu.gp[1].decrementWord();if(cpu.repeatUntilZero != cpu.flags.isZero()) break;cpu.advance(1);}}}else if(cpu.addressSize32){throw ExceptionPool.obtain(-1,0);}else{StringOps.compareStringWord(cpu);}break;
			case 168: Cmp.testAccImm(cpu); break;
			// Tests gp[0] against the immediate word for flags only.
			case 169: AndOps.andShort(cpu, cpu.gp[0].getWord(), cpu.readWord());break;
			case 170: ScanOps.repeatStoreStringByte(cpu); break;
			// Unlike the compare and scan loops, this loop has no zero-flag stop and ends only
			// when gp[1] reaches zero. A 32-bit address size throws before any store, with or
			// without the prefix.
			case 171: if(cpu.repeating){if(cpu.addressSize32){throw ExceptionPool.obtain(-1,0);}else{while(cpu.gp[1].getWordUnsigned()!=0){ScanOps.storeStringWord(cpu);cpu.gp[1].decrementWord();cpu.advance(1);}}}else if(cpu.addressSize32){throw ExceptionPool.obtain(-1,0);}else{ScanOps.storeStringWord(cpu);}break;
			case 172: RotateCarry.repeatLoadStringByte(cpu); break;
			// Load loop with the same rules as case 171: count only, no zero-flag stop, and a
			// throw for the 32-bit address size.
			case 173: if(cpu.repeating){if(cpu.addressSize32){throw ExceptionPool.obtain(-1,0);}else{while(cpu.gp[1].getWordUnsigned()!=0){RotateCarry.loadStringWord(cpu);cpu.gp[1].decrementWord();cpu.advance(1);}}}else if(cpu.addressSize32){throw ExceptionPool.obtain(-1,0);}else{RotateCarry.loadStringWord(cpu);}break;
			case 174: RepStore.repeatScanStringByte(cpu); break;
			// This uses the same stop rule as the loop above: count exhausted, or zero flag
			// differs from repeatUntilZero.
			case 175: if(cpu.repeating){if(cpu.addressSize32){throw ExceptionPool.obtain(-1,0);}else{while(cpu.gp[1].getWordUnsigned()!=0){RepStore.scanStringWord(cpu);cpu.gp[1].decrementWord();if(cpu.repeatUntilZero != cpu.flags.isZero()) break;cpu.advance(1);}}}else if(cpu.addressSize32){throw ExceptionPool.obtain(-1,0);}else{RepStore.scanStringWord(cpu);}break;
			// Opcodes 176 to 179 and 180 to 183 both pass indices 0 to 3, to loadRegImm and
			// loadRegImm8 respectively.
			case 176: OperandMoves.loadRegImm(0, cpu); break;
			case 177: OperandMoves.loadRegImm(1, cpu); break;
			case 178: OperandMoves.loadRegImm(2, cpu); break;
			case 179: OperandMoves.loadRegImm(3, cpu); break;
			case 180: OperandMoves.loadRegImm8(0, cpu); break;
			case 181: OperandMoves.loadRegImm8(1, cpu); break;
			case 182: OperandMoves.loadRegImm8(2, cpu); break;
			case 183: OperandMoves.loadRegImm8(3, cpu); break;
			// Opcodes 184 to 191 pass index opcode minus 184.
			case 184: OperandMoves.loadRegFromOperand(0, cpu); break;
			case 185: OperandMoves.loadRegFromOperand(1, cpu); break;
			case 186: OperandMoves.loadRegFromOperand(2, cpu); break;
			case 187: OperandMoves.loadRegFromOperand(3, cpu); break;
			case 188: OperandMoves.loadRegFromOperand(4, cpu); break;
			case 189: OperandMoves.loadRegFromOperand(5, cpu); break;
			case 190: OperandMoves.loadRegFromOperand(6, cpu); break;
			case 191: OperandMoves.loadRegFromOperand(7, cpu); break;
			case 192: OpcodeGroups.execGroup2(cpu); break;
			// The count byte is read unsigned after decodeModRm. Ext 6 has no branch and reaches
			// the default exception.
			case 193: cpu.decodeModRm();switch(cpu.modRm.reg.opExt){case 0: {short result=ShiftLeft.rotateLeft(cpu, cpu.modRm.rm.read(), cpu.readByteUnsigned());cpu.modRm.rm.write(result);break;}case 1: {short result=RotateRight.rotateRight(cpu, cpu.modRm.rm.read(), cpu.readByteUnsigned());cpu.modRm.rm.write(result);break;}case 2: {short result=RotateLeftCarry.rotateLeft(cpu, cpu.modRm.rm.read(), cpu.readByteUnsigned());cpu.modRm.rm.write(result);break;}case 3: {short result=RotateRightCarry.rotateRight(cpu, cpu.modRm.rm.read(), cpu.readByteUnsigned());cpu.modRm.rm.write(result);break;}case 4: {short result=ShiftLeft2.shiftLeft(cpu, cpu.modRm.rm.read(), cpu.readByteUnsigned());cpu.modRm.rm.write(result);break;}case 5: {short result=ShiftRight.shiftRight(cpu, cpu.modRm.rm.read(), cpu.readByteUnsigned());cpu.modRm.rm.write(result);break;}case 7: {short result=ShiftArith.sar(cpu, cpu.modRm.rm.read(), cpu.readByteUnsigned());cpu.modRm.rm.write(result);break;}default: System.out.println(String.format("Group 2 - %d", cpu.modRm.reg.opExt)); throw ExceptionPool.obtain(-1, 0);}break;
			// The stack adjustment is made as a dword or a word according to segs[2].is32Bit().
			case 194: {final short stackBytes=cpu.readWord();Jump.jumpAbsolute(cpu, cpu.pop()&0xffff);if(cpu.segs[2].is32Bit()){cpu.gp[4].addDword(stackBytes);}else{cpu.gp[4].addWord(stackBytes);}break;}
			// The popped word is masked with 0xffff, so (short)0x8000 becomes the target 32768
			// rather than a negative int.
			case 195: Jump.jumpAbsolute(cpu, cpu.pop()&0xffff);break;
			// readDwordValue gives a 32-bit pointer. Its low 16 bits go to modRm.reg and its high
			// 16 bits, shifted with >>> so no sign bits enter, go to setEs: 0x12345678 puts 0x5678
			// in reg and 0x1234 in the segment.
			case 196: {cpu.decodeModRm();final int pointer=cpu.modRm.rm.readDwordValue();cpu.modRm.reg.write((short)pointer);cpu.setEs((short)(pointer >>> 16));break;}
			// Same split as case 196, with the high half going to setDs.
			case 197: {cpu.decodeModRm();final int pointer=cpu.modRm.rm.readDwordValue();cpu.modRm.reg.write((short)pointer);cpu.setDs((short)(pointer >>> 16));break;}
			case 198: OperandMoves.moveImmToOperand(cpu); break;
			// The immediate word is read after decodeModRm so that displacement bytes come first.
			case 199: cpu.decodeModRm();cpu.modRm.rm.write(cpu.readWord());break;
			// ENTER: only a 16-bit stack segment is supported
			case 200: {final int frameSize=cpu.readWordUnsigned();final int level=cpu.readByteUnsigned();if(cpu.segs[2].is32Bit()) throw ExceptionPool.obtain(-1,0);cpu.push(cpu.gp[5].getWord());final int frameTemp=cpu.gp[4].getWordUnsigned();if(level > 0){if(cpu.segs[2].is32Bit()) throw ExceptionPool.obtain(-1,0);for(int i=1;i < level; i++){cpu.gp[5].subtract(2);cpu.push(cpu.readWord(2, cpu.gp[5].getWordUnsigned()));}cpu.push((short)frameTemp);}if(cpu.segs[2].is32Bit()) throw ExceptionPool.obtain(-1,0);cpu.gp[5].setWord((short)frameTemp);cpu.gp[4].subtract(frameSize);break;}
			// LEAVE
			case 201: if(cpu.segs[2].is32Bit()) throw ExceptionPool.obtain(-1,0);cpu.gp[4].setWord(cpu.gp[5].getWord());cpu.gp[5].setWord(cpu.pop());break;
			// The immediate is read first, then offset and segment are popped, then the stack is
			// released by the immediate. farJump runs last, so the release applies to the stack
			// pointer as it is after both pops.
			case 202: {final short stackBytes=cpu.readWord();final int offset=cpu.pop()&0xffff;final short segment=cpu.pop();if(cpu.segs[2].is32Bit()){cpu.gp[4].addDword(stackBytes);}else{cpu.gp[4].addWord(stackBytes);}Jump.farJump(cpu, segment,offset);break;}
			// The offset is on top of the stack, so it is popped before the segment and masked to
			// an unsigned 16-bit value.
			case 203: {final int offset=cpu.pop()&0xffff;Jump.farJump(cpu, cpu.pop(),offset);break;}
			// Software interrupt handling is left entirely to InterruptHandler.
			case 205: InterruptHandler.interrupt(cpu); break;
			// IRET with 16-bit operands
			case 207: if(cpu.isRealMode()){cpu.eip=cpu.pop()&0xffff;cpu.loadCs(cpu.pop(), null);cpu.flags.setFlags(cpu.pop());}else if(cpu.isVirtual8086Mode()){if(cpu.flags.getIopl() != 3) {System.err.println("iretw: IOPL != 3"); throw ExceptionPool.obtain(13, 0);}final int newIp=cpu.pop()&0xffff;final short newCs=cpu.pop();final int newFlags=(cpu.pop()&0x7fff) | 0x3000;cpu.flags.setFlags(newFlags);cpu.loadCs(newCs, null);cpu.eip=newIp;}else{if((cpu.flags.getEflags() & 0x4000) != 0) {System.err.println("iretw: TASK-RETURN"); throw ExceptionPool.obtain(-1,0);}else{cpu.pop();cpu.pop();if(((cpu.pop()&0x7fff)&0x20000) != 0  && cpu.getCpl() == 0) {System.err.println("iretw: RETURN-TO-VIRTUAL-8086-MODE"); throw ExceptionPool.obtain(-1,0);}else{System.err.println("iretw: PROTECTED-MODE-RETURN"); throw ExceptionPool.obtain(-1,0);}}}break;
			case 208: OpcodeGroups.execGroup2Unit(cpu); break;
			// The same group as case 193 with a fixed count of 1 and no immediate byte to read.
			case 209: cpu.decodeModRm();switch(cpu.modRm.reg.opExt){case 0: {short result=ShiftLeft.rotateLeft(cpu, cpu.modRm.rm.read(), 1);cpu.modRm.rm.write(result);break;}case 1: {short result=RotateRight.rotateRight(cpu, cpu.modRm.rm.read(), 1);cpu.modRm.rm.write(result);break;}case 2: {short result=RotateLeftCarry.rotateLeft(cpu, cpu.modRm.rm.read(), 1);cpu.modRm.rm.write(result);break;}case 3: {short result=RotateRightCarry.rotateRight(cpu, cpu.modRm.rm.read(), 1);cpu.modRm.rm.write(result);break;}case 4: {short result=ShiftLeft2.shiftLeft(cpu, cpu.modRm.rm.read(), 1);cpu.modRm.rm.write(result);break;}case 5: {short result=ShiftRight.shiftRight(cpu, cpu.modRm.rm.read(), 1);cpu.modRm.rm.write(result);break;}case 7: {short result=ShiftArith.sar(cpu, cpu.modRm.rm.read(), 1);cpu.modRm.rm.write(result);break;}default: System.out.println(String.format("Group 2 - %d", cpu.modRm.reg.opExt)); throw ExceptionPool.obtain(-1, 0);}break;
			case 210: OpcodeGroups.execGroup2Reg(cpu); break;
			// The count is the unsigned low byte of gp[1], so 0xFF means 255, not -1.
			case 211: cpu.decodeModRm();switch(cpu.modRm.reg.opExt){case 0: {short result=ShiftLeft.rotateLeft(cpu, cpu.modRm.rm.read(), cpu.gp[1].getLowUnsigned());cpu.modRm.rm.write(result);break;}case 1: {short result=RotateRight.rotateRight(cpu, cpu.modRm.rm.read(), cpu.gp[1].getLowUnsigned());cpu.modRm.rm.write(result);break;}case 2: {short result=RotateLeftCarry.rotateLeft(cpu, cpu.modRm.rm.read(), cpu.gp[1].getLowUnsigned());cpu.modRm.rm.write(result);break;}case 3: {short result=RotateRightCarry.rotateRight(cpu, cpu.modRm.rm.read(), cpu.gp[1].getLowUnsigned());cpu.modRm.rm.write(result);break;}case 4: {short result=ShiftLeft2.shiftLeft(cpu, cpu.modRm.rm.read(), cpu.gp[1].getLowUnsigned());cpu.modRm.rm.write(result);break;}case 5: {short result=ShiftRight.shiftRight(cpu, cpu.modRm.rm.read(), cpu.gp[1].getLowUnsigned());cpu.modRm.rm.write(result);break;}case 7: {short result=ShiftArith.sar(cpu, cpu.modRm.rm.read(), cpu.gp[1].getLowUnsigned());cpu.modRm.rm.write(result);break;}default: System.out.println(String.format("Group 2 - %d", cpu.modRm.reg.opExt)); throw ExceptionPool.obtain(-1, 0);}break;
			case 212: AsciiAdjust.aam(cpu); break;
			case 213: AsciiAdjust.aad(cpu); break;
			// The address is gp[3] plus the unsigned low byte of gp[0]. With gp[3] at 0x1000 and a
			// low byte of 0xF0, the byte at 0x10F0 is read, because 0xF0 adds 240 rather than
			// subtracting 16. Only the low byte of gp[0] is replaced.
			case 215: {final int address=cpu.addressSize32 ? cpu.gp[3].getDword()+cpu.gp[0].getLowUnsigned(): cpu.gp[3].getWordUnsigned()+cpu.gp[0].getLowUnsigned();cpu.gp[0].setLow(cpu.readByte(7, address));break;}
			// Opcodes 216 to 223 each go to their own handler object held on the Cpu.
			case 216: cpu.escapeD8.execute(cpu); break;
			case 217: cpu.escapeD9.execute(cpu); break;
			case 218: cpu.escapeDA.execute(cpu); break;
			case 219: cpu.escapeDB.execute(cpu); break;
			case 220: cpu.escapeDC.execute(cpu); break;
			case 221: cpu.escapeDD.execute(cpu); break;
			case 222: cpu.escapeDE.execute(cpu); break;
			case 223: cpu.escapeDF.execute(cpu); break;
			// The counter is decremented before the test, in the width chosen by addressSize32.
			// The jump needs a nonzero count and a clear zero flag. The displacement is read
			// first, so it is consumed even when the loop ends.
			case 224: {final byte displacement=cpu.readByte();if(cpu.addressSize32){cpu.gp[1].decrementDword();if( (cpu.gp[1].getDword()!=0)&&  !cpu.flags.isZero()) Jump.jumpShort(cpu, displacement);}else{cpu.gp[1].decrementWord();if( (cpu.gp[1].getWord()!=0)&&  !cpu.flags.isZero()) Jump.jumpShort(cpu, displacement);}break;}
			// Same as case 224, but the zero flag must be set.
			case 225: {final byte displacement=cpu.readByte();if(cpu.addressSize32){cpu.gp[1].decrementDword();if((cpu.gp[1].getDword()!=0) && cpu.flags.isZero()) Jump.jumpShort(cpu, displacement);}else{cpu.gp[1].decrementWord();if((cpu.gp[1].getWord()!=0) && cpu.flags.isZero()) Jump.jumpShort(cpu, displacement);}break;}
			// Plain counted loop: a count of 1 becomes 0 and falls through, while a count of 5
			// becomes 4 and jumps.
			case 226: {final byte displacement=cpu.readByte();if(cpu.addressSize32){cpu.gp[1].decrementDword();if(cpu.gp[1].getDword()!=0) Jump.jumpShort(cpu, displacement);}else{cpu.gp[1].decrementWord();if(cpu.gp[1].getWord()!=0) Jump.jumpShort(cpu, displacement);}break;}
			// Jumps when the count is zero and leaves the count unchanged.
			case 227: {final byte displacement=cpu.readByte();if(cpu.addressSize32){if(cpu.gp[1].getDword()==0) Jump.jumpShort(cpu, displacement);}else{if(cpu.gp[1].getWordUnsigned()==0) Jump.jumpShort(cpu, displacement);}break;}
			case 228: MemAccum.inAccDirect(cpu); break;
			// The port number is an unsigned immediate byte, so only ports 0 to 255 can be named
			// this way.
			case 229: cpu.gp[0].setWord(cpu.inWord(cpu.readByteUnsigned()));break;
			case 230: MemAccum.outAccDirect(cpu); break;
			// Writes the whole word of gp[0] to the port given by the unsigned immediate byte.
			case 231: cpu.writePort(cpu.readByteUnsigned(), cpu.gp[0].getWord());break;
			// The displacement is read before eip is pushed, so the pushed value points past the
			// whole instruction; only its low 16 bits are stored.
			case 232: {final int displacement=cpu.readWordUnsigned();cpu.push((short)(cpu.eip));Jump.jumpNear(cpu, displacement);break;}
			case 233: Jump.jumpNear(cpu, cpu.readWord());break;
			// The offset word is read before the segment word, in the same order as case 154.
			case 234: {final int offset=cpu.readWordUnsigned();Jump.farJump(cpu, cpu.readWord(), offset);break;}
			case 235: Jump.jumpShort(cpu, cpu.readByte());break;
			case 236: MemAccum.inAccIndirect(cpu); break;
			// The port number comes from gp[2] read unsigned, which covers 0 to 65535.
			case 237: cpu.gp[0].setWord(cpu.inWord(cpu.gp[2].getWordUnsigned()));break;
			case 238: MemAccum.outAccIndirect(cpu); break;
			case 239: cpu.writePort(cpu.gp[2].getWordUnsigned(), cpu.gp[0].getWord());break;
			// The lock prefix is not carried out; this case always throws.
			case 240: throw ExceptionPool.obtain(-1, 0); /*LOCK*/
			case 241: cpu.extensionHandler.execute(cpu); break;
			// The two repeat prefixes are handled by RepeatDispatch. The inline string cases above
			// read cpu.repeating and cpu.repeatUntilZero.
			case 242: RepeatDispatch.repeatWhileNotZero(cpu); break;
			case 243: RepeatDispatch.repeatWhileZero(cpu); break;
			// halt is left to the Cpu; this case only calls it.
			case 244: cpu.halt();break;
			// Opcodes 245 and 248 to 253 each change a single flag through a static Flags helper.
			case 245: Flags.complementCarry(cpu); break;
			case 246: OpcodeGroups.execGroup3Byte(cpu); break;
			case 247: OpcodeGroups.execGroup3Word(cpu); break;
			case 248: Flags.clearCarry(cpu); break;
			case 249: Flags.setCarry(cpu); break;
			case 250: Flags.clearInterrupt(cpu); break;
			case 251: Flags.setInterrupt(cpu); break;
			case 252: Flags.clearDirection(cpu); break;
			case 253: Flags.setDirection(cpu); break;
			// The byte-operand group for opcode 254 goes to OpcodeGroups; the word form, opcode
			// 255, is written inline below.
			case 254: OpcodeGroups.execGroup4(cpu); break;
			// In ext 2 and 4 the operand is read before ip is pushed or changed, so any displacement
			// bytes are consumed first. In ext 3 and 5, the offset is read before the segment. Ext
			// 7 has no case and reaches the default exception.
			case 255: cpu.decodeModRm();switch(cpu.modRm.reg.opExt){case 0: {short result=Increment.incrementShort(cpu, cpu.modRm.rm.read());cpu.modRm.rm.write(result);break;}case 1: {short result=Decrement.decrementWord(cpu, cpu.modRm.rm.read());cpu.modRm.rm.write(result);break;}case 2: {final int target=cpu.modRm.rm.readUnsignedWord();cpu.push((short)(cpu.eip));Jump.jumpAbsolute(cpu, target);break;}case 3: {final int offset=cpu.modRm.rm.readMemoryLowUnsignedWord();FarCallInstructions.farCall(cpu, false, cpu.modRm.rm.readMemoryHighWord(),offset);break;}case 4: Jump.jumpAbsolute(cpu, cpu.modRm.rm.readUnsignedWord());break;case 5: {final int offset=cpu.modRm.rm.readMemoryLowUnsignedWord();Jump.farJump(cpu, cpu.modRm.rm.readMemoryHighWord(), offset);break;}case 6: cpu.push(cpu.modRm.rm.read());break;default: System.out.println(String.format("Group 5 - %d", cpu.modRm.reg.opExt)); throw ExceptionPool.obtain(-1, 0);}break;
			// Any opcode without a case is logged and then handed to undefinedOp.
			default: System.err.println("Instruction16"); cpu.undefinedOp.execute(cpu); break;
		}
	}
}
