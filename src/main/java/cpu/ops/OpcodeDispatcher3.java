/*
 * Executes one instruction chosen by the low byte of cpu.opcode. It covers descriptor-table and
 * machine-status-word access, UD2, control-register moves, RDMSR, conditional jumps with 16-bit
 * displacements, SETcc, FS/GS push and pop, CPUID, bit tests, far-pointer loads and extending
 * moves. Cases that read cpu.modrm here call cpu.decodeModRM first; after that, cpu.modrm.reg and
 * cpu.modrm.rm name the register operand and the register-or-memory operand. Cases handed to
 * helper classes make no decodeModRM call here. Unlisted opcodes go to cpu.undefinedOp, and
 * unlisted group members raise exception -1.
 */
package cpu.ops;

import emu.cpu.Cpu;
import emu.cpu.CpuException;
import emu.cpu.DescriptorTable;
import emu.cpu.ExceptionPool;
import emu.cpu.RdmsrInstruction;

public final class OpcodeDispatcher3 implements Instruction {

    @Override
    public final void execute(final Cpu cpu) throws CpuException {
        // Declared once and assigned by whichever jump case runs; Java permits this because each
        // path assigns the final local only once.
        final short tempIp;
        switch (cpu.opcode & 0xff) {
            case 0x00 : // Group 6
                OpcodeGroups.execGroup6(cpu);
                break;
            case 0x01 : // Group 7
                // Group 7 picks its operation from the ModR/M reg field, so decoding must come
                // before the inner switch.
                cpu.decodeModRM();
                switch (cpu.modrm.reg.index) {
                    case 0x00 : // SGDT
                        DescriptorTable.storeTableRegister(cpu);
                        break;
                    case 0x02 : // LGDT
                        // LGDT and LIDT raise 13 with error code 0 in virtual-8086 mode before
                        // reading the operand.
                        if (cpu.isVirtual8086Mode()) { // grp 7 reg == 2
                            throw ExceptionPool.obtain(13, 0);
                        }
                        // The limit comes from the operand's low word and the base from its high
                        // dword, cut to 24 bits. For example, a dword of 0x12345678 gives a base
                        // of 0x345678.
                        final int lgdtLimit = cpu.modrm.rm.readMemoryLowUnsignedWord();
                        // 16-bit operand size keeps a 24-bit base
                        final long lgdtBase = cpu.modrm.rm.readMemoryHighDword() & 0xffffffL;
                        cpu.gdt.setTable(lgdtBase, lgdtLimit);
                        break;
                    case 0x03 : // LIDT
                        if (cpu.isVirtual8086Mode()) { // grp 7 reg == 3
                            throw ExceptionPool.obtain(13, 0);
                        }
                        final int lidtLimit = cpu.modrm.rm.readMemoryLowUnsignedWord();
                        final long lidtBase = cpu.modrm.rm.readMemoryHighDword() & 0xffffffL;
                        cpu.idt.setTable(lidtBase, lidtLimit);
                        break;
                    case 0x04 : // SMSW
                        // SMSW writes the word from cr0.getMsw() to the operand and has no
                        // privilege check here.
                        cpu.modrm.rm.writeWord(cpu.cr0.getMsw());
                        break;
                    case 0x06 : // LMSW
                        // LMSW requires CPL 0; otherwise it raises 13 with error code 0.
                        if (cpu.getCpl() != 0) {
                            System.err.println("LMSW: CPL != 0");
                            throw ExceptionPool.obtain(13, 0); // grp 7 reg == 6
                        }
                        // Only the low four bits of CR0 are replaced. With CR0 0x80000010 and an
                        // operand of 0xfff3, the new value is 0x80000013.
                        cpu.setCr0((cpu.cr0.getCr0() & 0xfffffff0) | (cpu.modrm.rm.readWordValue() & 0xf));
                        break;
                    case 0x01 :
                    case 0x05 :
                    case 0x07 :
                    default :
                        // Members 1, 5 and 7, and any index not listed above, print the index and
                        // raise exception -1.
                        System.out.println(String.format("Group 7 - %d", cpu.modrm.reg.index));
                        throw ExceptionPool.obtain(-1, 0);
                }
                break;
            case 0x0b : // UD2 (undefined instruction)
                // Always raises exception 6 with error code 0.
                throw ExceptionPool.obtain(6, 0);
            case 0x20 : // MOV r32, CRn
                OperandMoves.moveFromControlRegister(cpu);
                break;
            case 0x22 : // MOV CRn, r32
                OperandMoves.moveToControlRegister(cpu);
                break;
            case 0x32 : // RDMSR
                RdmsrInstruction.execute(cpu);
                break;
            case 0x80 : // JO rel16
                // Each jump reads its displacement before testing flags, so the read happens
                // whether or not the jump is taken. The cast to short makes it signed, so 0xfffe
                // becomes -2.
                tempIp = (short) cpu.readRel16();
                if (cpu.flags.isOverflow()) {
                    Jump.jumpNear(cpu, tempIp);
                }
                break;
            case 0x81 : // JNO rel16
                tempIp = (short) cpu.readRel16();
                if (!cpu.flags.isOverflow()) {
                    Jump.jumpNear(cpu, tempIp);
                }
                break;
            case 0x82 : // JB/JC/JNAE rel16
                tempIp = (short) cpu.readRel16();
                if (cpu.flags.isCarry()) {
                    Jump.jumpNear(cpu, tempIp);
                }
                break;
            case 0x83 : // JNB/JNC/JAE rel16
                tempIp = (short) cpu.readRel16();
                if (!cpu.flags.isCarry()) {
                    Jump.jumpNear(cpu, tempIp);
                }
                break;
            case 0x84 : // JE/JZ rel16
                tempIp = (short) cpu.readRel16();
                if (cpu.flags.isZero()) {
                    Jump.jumpNear(cpu, tempIp);
                }
                break;
            case 0x85 : // JNE/JNZ rel16
                tempIp = (short) cpu.readRel16();
                if (!cpu.flags.isZero()) {
                    Jump.jumpNear(cpu, tempIp);
                }
                break;
            case 0x86 : // JBE/JNA rel16
                tempIp = (short) cpu.readRel16();
                // Unsigned below-or-equal: the jump is taken when CF or ZF is set.
                if (cpu.flags.isCarry() || cpu.flags.isZero()) {
                    Jump.jumpNear(cpu, tempIp);
                }
                break;
            case 0x87 : // JNBE/JA rel16
                tempIp = (short) cpu.readRel16();
                if (!cpu.flags.isCarry() && !cpu.flags.isZero()) {
                    Jump.jumpNear(cpu, tempIp);
                }
                break;
            case 0x88 : // JS rel16
                tempIp = (short) cpu.readRel16();
                if (cpu.flags.isSign()) {
                    Jump.jumpNear(cpu, tempIp);
                }
                break;
            case 0x89 : // JNS rel16
                tempIp = (short) cpu.readRel16();
                if (!cpu.flags.isSign()) {
                    Jump.jumpNear(cpu, tempIp);
                }
                break;
            case 0x8a : // JP/JPE r16
                tempIp = (short) cpu.readRel16();
                if (cpu.flags.isParity()) {
                    Jump.jumpNear(cpu, tempIp);
                }
                break;
            case 0x8b : // JNP/JPO r16
                tempIp = (short) cpu.readRel16();
                if (!cpu.flags.isParity()) {
                    Jump.jumpNear(cpu, tempIp);
                }
                break;
            case 0x8c : // JL/JNGE rel16
                tempIp = (short) cpu.readRel16();
                // Signed less-than: the jump is taken when SF differs from OF. SF 1 with OF 0
                // jumps; SF 1 with OF 1 does not.
                if (cpu.flags.isSign() != cpu.flags.isOverflow()) {
                    Jump.jumpNear(cpu, tempIp);
                }
                break;
            case 0x8d : // JGE/JNL rel16
                tempIp = (short) cpu.readRel16();
                if (cpu.flags.isSign() == cpu.flags.isOverflow()) {
                    Jump.jumpNear(cpu, tempIp);
                }
                break;
            case 0x8e : // JLE/JNG rel16
                tempIp = (short) cpu.readRel16();
                // Adds ZF to the signed less-than test; case 0x8f is its exact negation.
                if (cpu.flags.isZero() || cpu.flags.isSign() != cpu.flags.isOverflow()) {
                    Jump.jumpNear(cpu, tempIp);
                }
                break;
            case 0x8f : // JG/JNLE rel16
                tempIp = (short) cpu.readRel16();
                if (!cpu.flags.isZero() && cpu.flags.isSign() == cpu.flags.isOverflow()) {
                    Jump.jumpNear(cpu, tempIp);
                }
                break;
            case 0x90 : // seto r/m8
                SetCond.setOverflow(cpu);
                break;
            case 0x91 : // setno r/m8
                SetCond.setNotOverflow(cpu);
                break;
            case 0x92 : // setb r/m8
                SetCond.setCarry(cpu);
                break;
            case 0x93 : // setnb r/m8
                SetCond.setNotCarry(cpu);
                break;
            case 0x94 : // setz r/m8
                SetCond.setZero(cpu);
                break;
            case 0x95 : // setnz r/m8
                SetCond.setNotZero(cpu);
                break;
            case 0x96 : // setbe r/m8
                SetCond.setBelowOrEqual(cpu);
                break;
            case 0x97 : // setnbe r/m8
                SetCond.setAbove(cpu);
                break;
            case 0x98 : // sets r/m8
                SetCond.setSign(cpu);
                break;
            case 0x99 : // setns r/m8
                SetCond.setNotSign(cpu);
                break;
            case 0x9a : // setp r/m8
                SetCond.setParity(cpu);
                break;
            case 0x9b : // setnp r/m8
                SetCond.setNotParity(cpu);
                break;
            case 0x9c : // setl r/m8
                SetCond.setLess(cpu);
                break;
            case 0x9d : // setge r/m8
                SetCond.setGreaterOrEqual(cpu);
                break;
            case 0x9e : // setle r/m8 (setng?)
                SetCond.setLessOrEqual(cpu);
                break;
            case 0x9f : // setg r/m8
                SetCond.setGreater(cpu);
                break;
            case 0xa0 : // PUSH FS
                // PUSH FS and PUSH GS pass their segment register numbers, 4 and 5, to
                // Push.pushSegment.
                Push.pushSegment(4, cpu);
                break;
            case 0xa1 : // POP FS
                // POP FS takes a word from the stack and loads it through setFs, as POP GS does
                // with setGs.
                cpu.setFs(cpu.popWord());
                break;
            case 0xa2 :  // CPUID
                CpuId.cpuid(cpu);
                break;
            case 0xa8 : // PUSH GS, segNum = 5
                Push.pushSegment(5, cpu);
                break;
            case 0xa9 : // POP GS
                cpu.setGs(cpu.popWord());
                break;
            case 0xab : // BTS r/m16, r16
                cpu.decodeModRM();
                final short btsTemp = cpu.modrm.reg.getWord();
                // For a memory operand, the signed bit offset in the register selects a word: the
                // address moves by (offset >> 4) * 2 bytes and the low four bits pick the bit.
                // Offset 35 moves 4 bytes and uses bit 3; offset -1 moves back 2 bytes and uses
                // bit 15. A register operand uses only the low four bits.
                if (!cpu.modrm.rm.isRegister()) {
                    cpu.modrm.rm.addOffset((btsTemp >> 4) * 2);
                }
                short btsVal16 = cpu.modrm.rm.readWordValue();
                final int btsBit = btsTemp & 0x0f;
                // CF receives the old bit and the other bits of mask 0x8d5 are cleared. The bit is
                // set only if it was clear, and the word is written back in both cases.
                if (((btsVal16 & 0x0000ffff) & (1 << btsBit)) != 0) {
                    cpu.flags.setFlagBits(0x1, 0x8d5);
                }
                else {
                    cpu.flags.setFlagBits(0, 0x8d5);
                    btsVal16 = (short) ((1 << btsBit) | btsVal16);
                }
                cpu.modrm.rm.writeWord(btsVal16);
                break;
            case 0xb2 : // LSS Gw,Mp
                cpu.decodeModRM();
                // The low word of the dword operand goes to the register and the high word to SS;
                // for example, 0x00201234 puts 0x1234 in the register and 0x0020 in SS.
                final int regPair = cpu.modrm.rm.readDwordValue();
                cpu.modrm.reg.setWord((short) regPair);
                cpu.setSs((short) (regPair >>> 0x10));
                break;
            case 0xb3 : // BTR r/m16, r16
                cpu.decodeModRM();
                short btrTemp = cpu.modrm.reg.getWord();
                if (!cpu.modrm.rm.isRegister()) {
                    // BTR moves a memory address the same way BTS does, and BitClear.clearBit
                    // receives the full register offset rather than only its low bits.
                    cpu.modrm.rm.addOffset((btrTemp >> 4) * 2);
                }
                btrTemp = BitClear.clearBit(cpu, cpu.modrm.rm.readWordValue(), btrTemp);
                cpu.modrm.rm.writeWord(btrTemp);
                break;
            case 0xb4 : // LFS Gw,Mp
                cpu.decodeModRM();
                final int lfsTemp = cpu.modrm.rm.readDwordValue();
                cpu.modrm.reg.setWord((short) lfsTemp);
                // LFS splits its operand the same way, loading FS instead of SS.
                cpu.setFs((short) (lfsTemp >>> 0x10));
                break;
            case 0xb6 : // MOVZX Gw,Eb
                cpu.decodeModRM();
                // Zero-extends a byte into the 16-bit register; 0xf0 becomes 0x00f0.
                final int movzbTemp = cpu.modrm.rm.readUnsignedByte();
                cpu.modrm.reg.setWord((short) movzbTemp);
                break;
            case 0xb7 : // MOVZX Gd,Ew
                OperandMoves.moveZeroExtendedWord(cpu);
                break;
            case 0xba : // Group 8
                // Group 8 forms take their bit number from an immediate byte after the ModR/M
                // operand, masked to four bits in BT and BTC, and never adjust a memory address.
                cpu.decodeModRM();
                switch (cpu.modrm.reg.index) {
                    case 0x04 : // BT r/m16, imm8
                        final int shift = cpu.readImm8() & 0x0f;
                        final int value = cpu.modrm.rm.readUnsignedWord();
                        // BT only updates flags: CF gets the tested bit, the other 0x8d5 bits are
                        // cleared, and the operand is not written.
                        if ((value & (1 << shift)) != 0) {
                            cpu.flags.setFlagBits(0x1, 0x8d5);
                        }
                        else {
                            cpu.flags.setFlagBits(0, 0x8d5);
                        }
                        break;
                    case 0x06 : // BTR r/m16, imm8
                        short result = BitClear.clearBit(cpu, cpu.modrm.rm.readWordValue(), cpu.readImm8());
                        cpu.modrm.rm.writeWord(result);
                        break;
                    case 0x07 : // BTC r/m16, imm8
                        short btcVal16 = cpu.modrm.rm.readWordValue();
                        int btcBit = cpu.readImm8() & 0x0f;
                        // CF takes the old bit, which is then flipped. For example, 0x0005 with
                        // bit 2 gives CF 1 and a result of 0x0001.
                        if (((btcVal16 & 0x0000ffff) & (1 << btcBit)) != 0) {
                            cpu.flags.setFlagBits(0x1, 0x8d5);
                            btcVal16 &= ~(1 << btcBit);
                        }
                        else {
                            cpu.flags.setFlagBits(0, 0x8d5);
                            btcVal16 |= (1 << btcBit);
                        }
                        cpu.modrm.rm.writeWord(btcVal16);
                        break;
                    case 0x05 :
                    default :
                        System.out.println(String.format("Group 8 - %d", cpu.modrm.reg.index));
                        throw ExceptionPool.obtain(-1, 0);
                }
                break;
            case 0xbf : // MOVSX Gd, Ew
                OperandMoves.widenOperand(cpu);
                break;
            default :
                // Any opcode without a case is logged and handed to cpu.undefinedOp.
                System.err.println("Instruction16x");
                cpu.undefinedOp.execute(cpu);
        }
    }

}
