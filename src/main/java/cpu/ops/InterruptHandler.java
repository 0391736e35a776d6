/*
 * Delivers interrupts and CPU exceptions to their handlers, all through deliverInterrupt.
 * interrupt() handles software INT with an immediate vector, interruptVector() skips the gate
 * privilege check, and handleCpuException filters exception vectors before delivering them with an
 * optional error code. In real mode delivery pushes FLAGS, CS and IP and jumps through the 4-byte
 * vector table entry. Otherwise it reads the IDT gate, validates the gate and the target code
 * segment, and then either switches to the DPL-0 stack taken from the TSS or pushes a frame on the
 * current stack. Unsupported cases are logged to stderr and raised as vector -1.
 */
package cpu.ops;

import emu.cpu.Cpu;
import emu.cpu.CpuException;
import emu.cpu.Descriptor;
import emu.cpu.ExceptionPool;
import emu.cpu.GateDescriptor;
import emu.cpu.SegmentDescriptor;

/** Interrupt delivery and fault handling.
 */
public final class InterruptHandler {
	/**
	 * The vector byte comes from the instruction stream, and softwareInterrupt=true enables the
	 * gate DPL check.
	 */
	public static void interrupt(Cpu cpu) throws CpuException {
		deliverInterrupt(cpu, cpu.fetchUnsignedByte(), true, false, 0);
	}

	/**
	 * The vector is supplied by the caller; no gate DPL check is made and no error code is pushed.
	 */
	public static void interruptVector(Cpu cpu, int vector) throws CpuException {
		deliverInterrupt(cpu, vector, false, false, 0);
	}

	private static void deliverInterrupt(Cpu cpu, int vector, boolean softwareInterrupt,
			boolean hasErrorCode, int errorCode) throws CpuException {
		if (cpu.isRealMode()) {
			// FLAGS is pushed before the clear, and CS:IP are pushed before loadCs and the eip
			// write replace them, so the frame holds the interrupted state.
			cpu.push16(cpu.flags.getFlags());
			/* Clear TF, IF, NT and AC before entering the handler. */
			cpu.flags.updateEflags(0, 279296);
			cpu.push16(cpu.segs[Cpu.cs].getSelector());
			cpu.push16((short)cpu.eip);
			// Vector table entries are 4 bytes at vector*4, offset word first and segment second;
			// vector 0x10 reads its offset at 0x40 and its segment at 0x42. The offset is masked
			// so eip stays unsigned.
			short ivtSegment = cpu.readWord((long) ((vector << 2) + 2));
			int ivtOffset = cpu.readWord((long) ((vector << 2) + 0)) & 0xffff;
			cpu.loadCs(ivtSegment, null);
			cpu.eip = ivtOffset;
		} else {
			Descriptor gateDesc = cpu.idt.getInterruptDescriptor(cpu, vector);
			// If software generated interrupt and gate's DPL < CPL
			if (softwareInterrupt && gateDesc.getDpl() < cpu.getCpl()) {
				// The error code is vector*8+2, so vector 0x21 gives 0x10a; the not-present and
				// bad-type faults add 1, giving 0x10b.
				throw ExceptionPool.obtain(0x0d, vector * 8 + 2);
			}
			if (!gateDesc.isPresent()) {
				/* Calling Interrupt Gate.P=0 */
				System.err.println("interrupt: Gate.P=0");
				throw ExceptionPool.obtain(0x0b, vector * 8 + 2 + 1);
			}
			GateDescriptor gate = gateDesc.toGateDescriptor();
			// Type 5 is logged and rejected as unsupported. Types 6/7 and 14/15 share one path,
			// and is386Gate later chooses 32-bit or 16-bit frames.
			switch (gate.getType()) {
			case 5:
				System.err.println("interrupt: TASK-GATE");
				throw ExceptionPool.obtain(-1, 0);
			case 6: case 7:
			case 14: case 15:
				// Interrupt and trap gates, separate processing based on dpl:
				short cs = gate.getSelector();
				if (cs == 0) {
					/* Interrupt Gate with NULL selector */
					System.err.println("interrupt: null code segment");
					throw ExceptionPool.obtain(0x0d, 1);
				}
				Descriptor csDesc = cpu.fetchDescriptor(cs);
				// The target must be code with DPL not above CPL; a CPL 0 delivery to a DPL 3
				// handler faults with error code (cs&0xfffc)+1.
				if (!csDesc.isCode() || (csDesc.getDpl() > cpu.getCpl())) {
					System.err.println("interrupt: descriptor does not indicate a code segment || DPL > CPL");
					throw ExceptionPool.obtain(0x0d, (cs & 0xfffc) + 1);
				}
				if (!csDesc.isPresent()) {
					System.err.println("interrupt: Segment.P=0");
					throw ExceptionPool.obtain(0x0b, (cs & 0xfffc) + 1);
				}
				if (csDesc.isCodeNonConforming() && (csDesc.getDpl() < cpu.getCpl())) {
					// Nonconforming code segment with DPL < CPL: switch to the
					// stack of privilege level DPL, taken from the TSS.

					SegmentDescriptor csSeg = csDesc.toSegmentDescriptor();
					if (cpu.isProtectedMode()) {
						System.err.println("interrupt: INTER-PRIVILEGE-LEVEL-INTERRUPT");
						throw ExceptionPool.obtain(-1, 0);
					}

	                // Only a DPL-0 target passes, so the TSS lookups below always read the level-0
	                // stack entry.
	                if (csDesc.getDpl() != 0) {
						System.err.println("interrupt: DPL != 0");
						throw ExceptionPool.obtain(0x0d, cs & 0xfffc);
	                }

	                int stackAddress;
					short stackSegment;
					if (cpu.tss.is32Bit()) {
						// In a 32-bit TSS the stack pointer dword sits at dpl*8+4 and the selector
						// word 4 bytes later. With DPL 0 these are offsets 4 and 8, and the limit
						// must reach 11 (4+7).
						int tssOffset = csDesc.getDpl() * 8 + 4;
		                // Check if enough TSS space for stackAddress and stackSegment values.
						if (tssOffset + 7 > cpu.tss.getLimit()) {
							System.err.println("interrupt: (TSSstackAddress + 7) > TSS limit");
							throw ExceptionPool.obtain(0x0a, cpu.tss.getSelector());
			            }
	                    stackAddress = cpu.readDword(cpu.tss.addressOf(tssOffset));
	                    stackSegment = cpu.readWord(cpu.tss.addressOf(tssOffset) + 4L);
					} else {
						// In a 16-bit TSS the SP word sits at dpl*4+2 with SS right after it. With
						// DPL 0 these are offsets 2 and 4, and the limit must be at least 5.
						int tssOffset = csDesc.getDpl() * 4 + 2;
		                // Check if enough TSS space for stackAddress and stackSegment values.
	                    if (tssOffset + 3 > cpu.tss.getLimit()) {
	                            System.err.println("interrupt: (TSSstackAddress + 3) > TSS limit");
	                            throw ExceptionPool.obtain(0x0a, cpu.tss.getSelector());
	                    }
						// The mask zero-extends the 16-bit SP into stackAddress.
						stackAddress = cpu.readWord(cpu.tss.addressOf(tssOffset)) & 0xffff;
						stackSegment = cpu.readWord(cpu.tss.addressOf(tssOffset) + 2L);
						}
	                // SS selector must not be null
	                if (stackSegment == 0) {
						System.err.println("interrupt: SS == 0");
						throw ExceptionPool.obtain(0x0a, 1);
	                }

			        // selector's RPL must equal DPL of the code segment being accessed
			        if ((stackSegment & 3) != csSeg.getDpl()) {
						System.err.println("interrupt: SS.RPL != CS.DPL");
						throw ExceptionPool.obtain(0x0a, (stackSegment & 0xfffc) + 1);
			        }

			        // stack segment DPL must equal the code segment DPL
					Descriptor ssDesc = cpu.fetchDescriptor(stackSegment);
	                if ((ssDesc.getDpl() != csSeg.getDpl())
	                		|| !ssDesc.isDataWritable()) {
						System.err.println("interrupt: (SS.DPL != CS.DPL) || (SS is not writable data segment)");
						throw ExceptionPool.obtain(0x0a, (stackSegment & 0xfffc) + 1);
	                }
					if (!ssDesc.isPresent()) {
						System.err.println("interrupt: SS.P=0");
						throw ExceptionPool.obtain(0x0c, (stackSegment & 0xfffc) + 1);
					}

					// EFLAGS is saved before the clear so the pushed copy is the interrupted
					// value. The interrupt-gate mask differs from the trap-gate mask only by
					// 0x200, so only interrupt gates clear that bit.
					int oldEflags = cpu.flags.getEflags();
					if (gate.isInterruptGate()) {
						cpu.flags.updateEflags(0, 213760);
					} else {
						cpu.flags.updateEflags(0, 213248);
					}
					// Old SS and ESP must be captured before loadSs and the ESP write switch
					// stacks, because they are pushed onto the new stack.
					short oldSs = cpu.segs[Cpu.ss].getSelector();
					int oldEsp = cpu.gpr[Cpu.reg_sp].readDword();
					cpu.loadSs(stackSegment);
				    cpu.gpr[Cpu.reg_sp].write(stackAddress);
					if (gate.is386Gate()) {
						// From bottom to top the new stack holds GS, FS, DS, ES, old SS, old ESP,
						// EFLAGS, CS, EIP and then the error code, so the handler finds the error
						// code on top. Selectors are zero-extended to 32 bits.
						cpu.push32(cpu.segs[Cpu.gs].getSelector() & 0xffff);
						cpu.push32(cpu.segs[Cpu.fs].getSelector() & 0xffff);
						cpu.push32(cpu.segs[Cpu.ds].getSelector() & 0xffff);
						cpu.push32(cpu.segs[Cpu.es].getSelector() & 0xffff);
						cpu.push32(oldSs & 0xffff);
						cpu.push32(oldEsp);
						cpu.push32(oldEflags);
						cpu.push32(cpu.segs[Cpu.cs].getSelector() & 0xffff);
						cpu.push32((int)cpu.eip);
						if (hasErrorCode) cpu.push32(errorCode);
						cpu.eip = gate.getOffset() & 0xffffffffL;
					} else {
						// A 16-bit gate pushes the same frame as words, keeping only the low
						// halves of ESP, EFLAGS and EIP.
						cpu.push16(cpu.segs[Cpu.gs].getSelector());
						cpu.push16(cpu.segs[Cpu.fs].getSelector());
						cpu.push16(cpu.segs[Cpu.ds].getSelector());
						cpu.push16(cpu.segs[Cpu.es].getSelector());
						cpu.push16(oldSs);
						cpu.push16((short)oldEsp);
						cpu.push16((short)oldEflags);
						cpu.push16(cpu.segs[Cpu.cs].getSelector());
						cpu.push16((short)cpu.eip);
						if (hasErrorCode) cpu.push16((short)errorCode);
						cpu.eip = gate.getOffset() & 0xffff;
					}
					// Data segments are nulled only after their selectors were pushed. CS is
					// loaded last so the frame keeps the interrupted CS, and only then does CPL
					// become 0.
					cpu.loadEs((short)0);
					cpu.loadFs((short)0);
					cpu.loadGs((short)0);
					cpu.loadDs((short)0);
					cpu.loadCs(cs, csSeg);
					cpu.setCpl(0);
				} else {
					if (cpu.isVirtual8086Mode()) {
						System.err.println("interrupt: VM=1");
						throw ExceptionPool.obtain(0x0d, cs & 0xfffc);
					}
					// Conforming targets already passed DPL <= CPL above; nonconforming ones need
					// DPL exactly equal to CPL.
					if (!csDesc.isCodeConforming() && (csDesc.getDpl() != cpu.getCpl())) {
						System.err.println("interrupt: (nonconforming segment) && (DPL != CPL)");
						throw ExceptionPool.obtain(0x0d, (cs & 0xfffc) + 1);
					}
					System.out.println("interrupt: INTRA-PRIVILEGE-LEVEL-INTERRUPT");
					// Same privilege level: push flags, cs, eip and the error code on the current stack
					int oldEflags = cpu.flags.getEflags();
					if (gate.isInterruptGate()) {
						cpu.flags.updateEflags(0, 213760);
					} else {
						cpu.flags.updateEflags(0, 213248);
					}
					// Without a stack switch the frame is just EFLAGS, CS, EIP and the optional
					// error code on the current stack.
					if (gate.is386Gate()) {
						cpu.push32(oldEflags);
						cpu.push32(cpu.segs[Cpu.cs].getSelector() & 0xffff);
						cpu.push32((int)cpu.eip);
						if (hasErrorCode) cpu.push32(errorCode);
						cpu.eip = gate.getOffset() & 0xffffffffL;
					} else {
						cpu.push16((short)oldEflags);
						cpu.push16(cpu.segs[Cpu.cs].getSelector());
						cpu.push16((short)cpu.eip);
						if (hasErrorCode) cpu.push16((short)errorCode);
						cpu.eip = gate.getOffset() & 0xffff;
					}
					// CS is loaded after the pushes so the frame holds the caller's CS.
					cpu.loadCs(cs, csDesc.toSegmentDescriptor());
				}
				break;
			default:
				System.err.println(String.format("interrupt: invalid type 0x%02x", gate.getType()));
				throw ExceptionPool.obtain(0x0d, vector * 8 + 2 + 1);
			}
		}
	}

	/** CPU exception processing.
	 */
	public static void handleCpuException(Cpu cpu, CpuException ex) throws CpuException {
		System.err.println("CPU Exception " + ex.getMnemonic()
				+ String.format(" @ 0x%04x:0x%08x (0x%08x)", cpu.segs[Cpu.cs].getSelector() & 0xffff,
						cpu.eip, ex.getErrorCode()));
		boolean hasErrorCode;
		// Only divide error (0), device not available (7, an escape with CR0.EM set) and general
		// protection (0x0d) are delivered, and only 0x0d carries the exception's error code. Any
		// other vector is raised again with vector -1.
		switch (ex.getVector()) {
		case 0:	// Divide by 0
		case 7:	// Device not available
			hasErrorCode = false;
			break;
		case 0x0d:	// General protection
			hasErrorCode = true;
			break;
		default:
			System.err.println(String.format("unsupported vector 0x%02x", ex.getVector()));
			throw ExceptionPool.obtain(-1, 0);
		}
		// Sets the 0x10000 EFLAGS bit (value and mask both 65536) before delivery.
		// softwareInterrupt=false means exceptions bypass the gate DPL check.
		cpu.flags.updateEflags(65536, 65536);
		deliverInterrupt(cpu, ex.getVector(), false, hasErrorCode, ex.getErrorCode());
	}
}
