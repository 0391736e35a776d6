/*
 * Executes two-byte opcodes by switching on the low byte of cpu.opcode. Descriptor-table loads,
 * access-rights reads, conditional jumps with 32-bit displacements, bit-test operations and byte
 * MOVZX run inline. Other opcodes delegate to OpcodeGroups, OperandMoves, SetCond, Push, CpuId and
 * RdmsrInstruction. Sub-operations of 0x01 and 0xba are chosen by the ModR/M reg field after
 * decodeModRm; unhandled group members raise vector -1, and unlisted opcodes go to
 * cpu.undefinedOp.
 */
package cpu.ops;

import emu.cpu.Cpu;
import emu.cpu.CpuException;
import emu.cpu.Descriptor;
import emu.cpu.ExceptionPool;
import emu.cpu.RdmsrInstruction;

/** 0F prefix - two-byte opcode dispatcher.
 *
 */
public final class OpcodeDispatcher2 implements Instruction {
	@Override
	public final void execute(Cpu cpu) throws CpuException {
		switch (cpu.opcode & 0xff) {
		case 0x00:
			OpcodeGroups.execGroup6(cpu);
			break;
		case 0x01:
			cpu.decodeModRm();
			switch (cpu.modrm.reg.group) {
			case 0x02:	// LGDT
				// Both table loads raise 0x0d with error code 0 in virtual-8086 mode; outside that
				// mode they make no privilege check here.
				if (cpu.isVirtual8086Mode()) throw ExceptionPool.obtain(0x0d, 0);
				// The limit is the low unsigned word of the memory operand and the base is the
				// dword read after it. The base is masked so it stays unsigned in a long.
				int limit = cpu.modrm.rm.readMemoryLowUnsignedWord();
				long base = cpu.modrm.rm.readMemoryHighDword() & 0x00000000ffffffffL;
				cpu.gdt.setTable(base, limit);
				break;
			case 0x03:	// LIDT
				if (cpu.isVirtual8086Mode()) throw ExceptionPool.obtain(0x0d, 0);
				limit = cpu.modrm.rm.readMemoryLowUnsignedWord();
				base = cpu.modrm.rm.readMemoryHighDword() & 0x00000000ffffffffL;
				cpu.idt.setTable(base, limit);
				break;
			default:
				System.out.println(String.format("Group 7 - %d", cpu.modrm.reg.group));
				throw ExceptionPool.obtain(-1, 0);
			}
			break;
		case 0x02:
			// Outside protected mode this opcode raises vector 6 before decoding its operand.
			if (!cpu.isProtectedMode()) throw ExceptionPool.obtain(6, 0);
			cpu.decodeModRm();
			short selector = cpu.modrm.rm.readWord();
			Descriptor desc = cpu.lookupDescriptor(selector);
			// A null descriptor clears ZF and leaves the destination register untouched.
			if (desc == null) {
				cpu.flags.clearZero();
				break;
			} else if (desc.isSystem()) {
				// Only system types 1-5, 9, 11 and 12 fall through to the write; any other system
				// type clears ZF and returns without writing.
				switch (desc.getType()) {
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 9:
				case 11:
				case 12:
					break;
				default:
					cpu.flags.clearZero();
					return;
				}
			} else if (desc.isCodeNonConforming()) {
				// Nonconforming code needs both CPL and the selector's RPL to be no greater than
				// DPL; CPL 3 against DPL 0 fails. Conforming code and data segments skip this
				// check.
				if ((cpu.getCpl() > desc.getDpl()) || ((selector & 0x3) > desc.getDpl())) {
					cpu.flags.clearZero();
					break;
				}
			}
			// The mask keeps bits 8-15 and 20-23 of the second descriptor dword, so 0x00cf9a00
			// becomes 0x00c09a00.
			cpu.modrm.reg.writeDword(desc.getDword1() & 0x00f0ff00);
			cpu.flags.setZero();
			break;
		case 0x0b:
			throw ExceptionPool.obtain(0x06, 0);
		case 0x20:
			OperandMoves.moveFromControlRegister(cpu);
			break;
		case 0x22:	// MOV: Load debug/control register
			OperandMoves.moveToControlRegister(cpu);
			break;
		case 0x80:	// JO rel
			// Each conditional jump fetches its 32-bit displacement unconditionally, so the
			// operand is consumed whether or not jumpRelative is called.
			int disp = cpu.fetchDword();
			if (cpu.flags.isOverflow()) {
				Jump.jumpRelative(cpu, disp);
			}
			break;
		case 0x81:	// JNO rel
			disp = cpu.fetchDword();
			if (!cpu.flags.isOverflow()) {
				Jump.jumpRelative(cpu, disp);
			}
			break;
		case 0x82:	// JC rel
			disp = cpu.fetchDword();
			if (cpu.flags.isCarry()) {
				Jump.jumpRelative(cpu, disp);
			}
			break;
		case 0x83:	// JNC rel
			disp = cpu.fetchDword();
			if (!cpu.flags.isCarry()) {
				Jump.jumpRelative(cpu, disp);
			}
			break;
		case 0x84:	// JZ rel
			disp = cpu.fetchDword();
			if (cpu.flags.isZero()) {
				Jump.jumpRelative(cpu, disp);
			}
			break;
		case 0x85:	// JNZ rel
			disp = cpu.fetchDword();
			if (!cpu.flags.isZero()) {
				Jump.jumpRelative(cpu, disp);
			}
			break;
		case 0x86:	// JBE rel
			disp = cpu.fetchDword();
			if (cpu.flags.isCarry() || cpu.flags.isZero()) {
				Jump.jumpRelative(cpu, disp);
			}
			break;
		case 0x87:	// JA rel
			disp = cpu.fetchDword();
			if (!cpu.flags.isCarry() && !cpu.flags.isZero()) {
				Jump.jumpRelative(cpu, disp);
			}
			break;
		case 0x88:	// JS rel
			disp = cpu.fetchDword();
			if (cpu.flags.isSign()) {
				Jump.jumpRelative(cpu, disp);
			}
			break;
		case 0x89:	// JNS rel
			disp = cpu.fetchDword();
			if (!cpu.flags.isSign()) {
				Jump.jumpRelative(cpu, disp);
			}
			break;
		case 0x8a:	// JPE rel
			disp = cpu.fetchDword();
			if (cpu.flags.isParity()) {
				Jump.jumpRelative(cpu, disp);
			}
			break;
		case 0x8b:	// JPO rel
			disp = cpu.fetchDword();
			if (!cpu.flags.isParity()) {
				Jump.jumpRelative(cpu, disp);
			}
			break;
		case 0x8c:	// JL rel
			disp = cpu.fetchDword();
			// Signed conditions compare SF with OF: after comparing -1 with 1, SF=1 and OF=0, so
			// JL branches.
			if (cpu.flags.isSign() != cpu.flags.isOverflow()) {
				Jump.jumpRelative(cpu, disp);
			}
			break;
		case 0x8d:	// JGE rel
			disp = cpu.fetchDword();
			if (cpu.flags.isSign() == cpu.flags.isOverflow()) {
				Jump.jumpRelative(cpu, disp);
			}
			break;
		case 0x8e:	// JLE rel
			disp = cpu.fetchDword();
			if (cpu.flags.isZero() || (cpu.flags.isSign() != cpu.flags.isOverflow())) {
				Jump.jumpRelative(cpu, disp);
			}
			break;
		case 0x8f:	// JG rel
			disp = cpu.fetchDword();
			if (!cpu.flags.isZero() && (cpu.flags.isSign() == cpu.flags.isOverflow())) {
				Jump.jumpRelative(cpu, disp);
			}
			break;
		case 0x90:
			SetCond.setOverflow(cpu);
			break;
		case 0x91:
			SetCond.setNotOverflow(cpu);
			break;
		case 0x92:
			SetCond.setCarry(cpu);
			break;
		case 0x93:
			SetCond.setNotCarry(cpu);
			break;
		case 0x94:
			SetCond.setZero(cpu);
			break;
		case 0x95:
			SetCond.setNotZero(cpu);
			break;
		case 0x96:
			SetCond.setBelowOrEqual(cpu);
			break;
		case 0x97:
			SetCond.setAbove(cpu);
			break;
		case 0x98:	// SETS rm8
			SetCond.setSign(cpu);
			break;
		case 0x99:	// SETNS rm8
			SetCond.setNotSign(cpu);
			break;
		case 0x9a:
			SetCond.setParity(cpu);
			break;
		case 0x9b:
			SetCond.setNotParity(cpu);
			break;
		case 0x9c:
			SetCond.setLess(cpu);
			break;
		case 0x9d:
			SetCond.setGreaterOrEqual(cpu);
			break;
		case 0x9e:
			SetCond.setLessOrEqual(cpu);
			break;
		case 0x9f:
			SetCond.setGreater(cpu);
			break;
		case 0xa0:	// PUSH FS
			Push.pushSegmentDword(4, cpu);
			break;
		case 0xa2:
			CpuId.cpuid(cpu);
			break;
		case 0xa8:
			Push.pushSegmentDword(5, cpu);
			break;
		case 0xab:	// BTS rm, reg
			cpu.decodeModRm();
			// The bit index comes from the reg operand. For a memory operand, index>>5 selects the
			// dword, so index 37 adds 4 bytes and then tests bit 37&31=5; a register operand uses
			// only the low 5 bits.
			int index = cpu.modrm.reg.readWord();
			if (!cpu.modrm.rm.isRegister()) {
				cpu.modrm.rm.addOffset((index >> 5) * 4);
			}
			int value = cpu.modrm.rm.readValue();
			index &= 0x1f;
			// CF receives the old bit, and the value is written back even when it is unchanged.
			if ((value & (1 << index)) != 0) {
				cpu.flags.setCarry();
			} else {
				cpu.flags.clearCarry();
				value |= 1 << index;
			}
			cpu.modrm.rm.writeValue(value);
			break;
		case 0xb6:	// MOVZX
			cpu.decodeModRm();
			// Zero-extends the byte into the full 32-bit register whatever the operand size.
			cpu.modrm.reg.writeDword(cpu.modrm.rm.readUnsignedByte());
			break;
		case 0xb7:	// MOVZX r/m16 (zero-extending move)
			OperandMoves.moveZeroExtendedWord(cpu);
			break;
		case 0xba:	// Group 8
			cpu.decodeModRm();
			switch (cpu.modrm.reg.group) {
			case 0x04:	// BT - Bit Test - Store Selected Bit in CF Flag
				int bitIndex = cpu.readImm8();
				// Only the low 5 bits of the immediate count, so 33 tests bit 1, and no memory
				// offset is added as BTS does. BT passes 1 or 0 with mask 2261 to setArithFlags,
				// while BTR and BTC change carry alone.
				int mask = 1 << (bitIndex & 0x1f);
				int bitValue = cpu.modrm.rm.readValue();
				if ((bitValue & mask) != 0) {
					cpu.flags.setArithFlags(1, 2261);
				} else {
					cpu.flags.setArithFlags(0, 2261);
				}
				break;
			case 0x06:	// BTR - Bit Test and Reset - Store Selected Bit in CF Flag and clear
				value = cpu.modrm.rm.readValue();
				bitIndex = cpu.readImm8();
				mask = 1 << (bitIndex & 0x1f);
				if ((value & mask) != 0) {
					cpu.flags.setCarry();
					value &= ~mask;
				} else {
					cpu.flags.clearCarry();
				}
				cpu.modrm.rm.writeValue(value);
				break;
			case 0x07:	// BTC - Bitwise Test and Complement
				value = cpu.modrm.rm.readValue();
				bitIndex = cpu.readImm8();
				mask = 1 << (bitIndex & 0x1f);
				if ((value & mask) != 0) {
					cpu.flags.setCarry();
					value &= ~mask;
				} else {
					cpu.flags.clearCarry();
					value |= mask;
				}
				cpu.modrm.rm.writeValue(value);
				break;
			default:
				System.out.println(String.format("Group 8 - %d", cpu.modrm.reg.group));
				throw ExceptionPool.obtain(-1, 0);
			}
			break;
		case 0xbf:
			OperandMoves.widenOperand(cpu);
			break;
		case 0x32:	// RDMSR
			RdmsrInstruction.execute(cpu);
			break;
		default:
			// Unlisted two-byte opcodes are logged and handed to cpu.undefinedOp.
			System.err.println("Instruction32x");
			// The opcode is handed on unchanged; whatever undefinedOp does with it decides the
			// outcome.
			cpu.undefinedOp.execute(cpu);
			break;
		}
	}
}
