package emu.cpu;

import app.cpu.addressing.CheckedOffsetAdder;
import app.cpu.addressing.SmallOffsetAdder;
import app.cpu.addressing.WideOffsetAdder;
import cpu.ops.Instruction;
import cpu.ops.InterruptHandler;
import cpu.ops.Interpreter;
import cpu.ops.OpHandler;
import cpu.ops.OpcodeDispatcher;
import cpu.ops.OpcodeDispatcher2;
import cpu.ops.OpcodeDispatcher3;
import cpu.ops.UndefinedOp;
import app.memory.MemoryBus;
import app.memory.TransferSource;

public final class Cpu {
	private static final int
		CPU_MODE_REAL = 0,
		CPU_MODE_PROTECTED = 1;

	// 0x04 (the PF mask) where the index has an even number of set bits.
	public static final byte[] PARITY_FLAGS;
	public static final int es = 0, cs = 1, ss = 2, ds = 3, fs = 4, gs = 5;
	public static final int reg_ax = 0, reg_cx = 1, reg_dx = 2, reg_sp = 4, reg_si = 6, reg_di = 7;

	static {
		PARITY_FLAGS = new byte[] {
		/*      0x00    0x01    0x02    0x03    0x04    0x05    0x06    0x07  */
			0x04,   0x00,   0x00,   0x04,   0x00,   0x04,   0x04,   0x00,
		/*      0x08    0x09    0x0a    0x0b    0x0c    0x0d    0x0e    0x0f  */
			0x00,   0x04,   0x04,   0x00,   0x04,   0x00,   0x00,   0x04,
		/*      0x10    0x11    0x12    0x13    0x14    0x15    0x16    0x17  */
			0x00,   0x04,   0x04,   0x00,   0x04,   0x00,   0x00,   0x04,
		/*      0x18    0x19    0x1a    0x1b    0x1c    0x1d    0x1e    0x1f  */
			0x04,   0x00,   0x00,   0x04,   0x00,   0x04,   0x04,   0x00,
		/*      0x20    0x21    0x22    0x23    0x24    0x25    0x26    0x27  */
			0x00,   0x04,   0x04,   0x00,   0x04,   0x00,   0x00,   0x04,
		/*      0x28    0x29    0x2a    0x2b    0x2c    0x2d    0x2e    0x2f  */
			0x04,   0x00,   0x00,   0x04,   0x00,   0x04,   0x04,   0x00,
		/*      0x30    0x31    0x32    0x33    0x34    0x35    0x36    0x37  */
			0x04,   0x00,   0x00,   0x04,   0x00,   0x04,   0x04,   0x00,
		/*      0x38    0x39    0x3a    0x3b    0x3c    0x3d    0x3e    0x3f  */
			0x00,   0x04,   0x04,   0x00,   0x04,   0x00,   0x00,   0x04,
		/*      0x40    0x41    0x42    0x43    0x44    0x45    0x46    0x47  */
			0x00,   0x04,   0x04,   0x00,   0x04,   0x00,   0x00,   0x04,
		/*      0x48    0x49    0x4a    0x4b    0x4c    0x4d    0x4e    0x4f  */
			0x04,   0x00,   0x00,   0x04,   0x00,   0x04,   0x04,   0x00,
		/*      0x50    0x51    0x52    0x53    0x54    0x55    0x56    0x57  */
			0x04,   0x00,   0x00,   0x04,   0x00,   0x04,   0x04,   0x00,
		/*      0x58    0x59    0x5a    0x5b    0x5c    0x5d    0x5e    0x5f  */
			0x00,   0x04,   0x04,   0x00,   0x04,   0x00,   0x00,   0x04,
		/*      0x60    0x61    0x62    0x63    0x64    0x65    0x66    0x67  */
			0x04,   0x00,   0x00,   0x04,   0x00,   0x04,   0x04,   0x00,
		/*      0x68    0x69    0x6a    0x6b    0x6c    0x6d    0x6e    0x6f  */
			0x00,   0x04,   0x04,   0x00,   0x04,   0x00,   0x00,   0x04,
		/*      0x70    0x71    0x72    0x73    0x74    0x75    0x76    0x77  */
			0x00,   0x04,   0x04,   0x00,   0x04,   0x00,   0x00,   0x04,
		/*      0x78    0x79    0x7a    0x7b    0x7c    0x7d    0x7e    0x7f  */
			0x04,   0x00,   0x00,   0x04,   0x00,   0x04,   0x04,   0x00,
		/*      0x80    0x81    0x82    0x83    0x84    0x85    0x86    0x87  */
			0x00,   0x04,   0x04,   0x00,   0x04,   0x00,   0x00,   0x04,
		/*      0x88    0x89    0x8a    0x8b    0x8c    0x8d    0x8e    0x8f  */
			0x04,   0x00,   0x00,   0x04,   0x00,   0x04,   0x04,   0x00,
		/*      0x90    0x91    0x92    0x93    0x94    0x95    0x96    0x97  */
			0x04,   0x00,   0x00,   0x04,   0x00,   0x04,   0x04,   0x00,
		/*      0x98    0x99    0x9a    0x9b    0x9c    0x9d    0x9e    0x9f  */
			0x00,   0x04,   0x04,   0x00,   0x04,   0x00,   0x00,   0x04,
		/*      0xa0    0xa1    0xa2    0xa3    0xa4    0xa5    0xa6    0xa7  */
			0x04,   0x00,   0x00,   0x04,   0x00,   0x04,   0x04,   0x00,
		/*      0xa8    0xa9    0xaa    0xab    0xac    0xad    0xae    0xaf  */
			0x00,   0x04,   0x04,   0x00,   0x04,   0x00,   0x00,   0x04,
		/*      0xb0    0xb1    0xb2    0xb3    0xb4    0xb5    0xb6    0xb7  */
			0x00,   0x04,   0x04,   0x00,   0x04,   0x00,   0x00,   0x04,
		/*      0xb8    0xb9    0xba    0xbb    0xbc    0xbd    0xbe    0xbf  */
			0x04,   0x00,   0x00,   0x04,   0x00,   0x04,   0x04,   0x00,
		/*      0xc0    0xc1    0xc2    0xc3    0xc4    0xc5    0xc6    0xc7  */
			0x04,   0x00,   0x00,   0x04,   0x00,   0x04,   0x04,   0x00,
		/*      0xc8    0xc9    0xca    0xcb    0xcc    0xcd    0xce    0xcf  */
			0x00,   0x04,   0x04,   0x00,   0x04,   0x00,   0x00,   0x04,
		/*      0xd0    0xd1    0xd2    0xd3    0xd4    0xd5    0xd6    0xd7  */
			0x00,   0x04,   0x04,   0x00,   0x04,   0x00,   0x00,   0x04,
		/*      0xd8    0xd9    0xda    0xdb    0xdc    0xdd    0xde    0xdf  */
			0x04,   0x00,   0x00,   0x04,   0x00,   0x04,   0x04,   0x00,
		/*      0xe0    0xe1    0xe2    0xe3    0xe4    0xe5    0xe6    0xe7  */
			0x00,   0x04,   0x04,   0x00,   0x04,   0x00,   0x00,   0x04,
		/*      0xe8    0xe9    0xea    0xeb    0xec    0xed    0xee    0xef  */
			0x04,   0x00,   0x00,   0x04,   0x00,   0x04,   0x04,   0x00,
		/*      0xf0    0xf1    0xf2    0xf3    0xf4    0xf5    0xf6    0xf7  */
			0x04,   0x00,   0x00,   0x04,   0x00,   0x04,   0x04,   0x00,
		/*      0xf8    0xf9    0xfa    0xfb    0xfc    0xfd    0xfe    0xff  */
			0x00,   0x04,   0x04,   0x00,   0x04,   0x00,   0x00,   0x04,
		};
	}

	private long instrStartEip;
	private boolean running;
	private boolean waitingForInterrupt;
	/**
	 * Set on shutdown or a second exception; only reset() clears it.
	 */
	private boolean shutdown;
	private int cpuMode;
	private int cycles;
	private int cpl; // Current Privilege Level.
	private int cycleBudget;
	public int opcode;
	public boolean addressSize32;
	public boolean repeating;
	public boolean repeatUntilZero;
	/**
	 * Suppresses the interrupt poll for one loop pass; run() clears it after every pass.
	 */
	public boolean skipInterrupt;

	/**
	 * The interpreter while CS is 32-bit, opcodeDispatcher otherwise.
	 */
	public Instruction handler;
	/**
	 * Indexed 0..7 as EAX, ECX, EDX, EBX, ESP, EBP, ESI, EDI, the order dumpState prints them in.
	 */
	public final RegisterValue[] registers = new RegisterValue[8];
	public final RegisterValue[] regs = registers, gpr = registers, gp = registers;
	/**
	 * Slots 0..5 are ES, CS, SS, DS, FS, GS; slots 6 and 7 are assigned in reset().
	 */
	public final SegmentState[] segments = new SegmentState[8];
	public final SegmentState[] segs = segments, segRegs = segments;
	public final Flags flags = new Flags();
	private RdmsrInstruction rdmsrInstruction = new RdmsrInstruction();
	public final Cr0Register cr0 = new Cr0Register();
	public final Cr3Register cr3 = new Cr3Register();
	public final DescriptorTable gdt = new DescriptorTable();
	public final InterruptDescriptorTable idt = new InterruptDescriptorTable();
	public final LoadLdtRegister ldtr = new LoadLdtRegister(this);
	public final LoadTaskRegister tr = new LoadTaskRegister(this);
	public final LoadTaskRegister tss = tr;
	public final OperandContext operandContext = new OperandContext(this);
	public final OperandContext modrm = operandContext, modRm = operandContext;
	public final OpcodeDispatcher opcodeDispatcher;
	public final Interpreter interpreter;
	public final OpcodeDispatcher3 dispatcher3;
	public final OpcodeDispatcher2 dispatcher2;
	public final OpHandler undefinedOp = new UndefinedOp();
	public OpHandler escapeD8;
	public OpHandler escapeD9;
	public OpHandler escapeDA;
	public OpHandler escapeDB;
	public OpHandler escapeDC;
	public OpHandler escapeDD;
	public OpHandler escapeDE;
	public OpHandler escapeDF;
	public OpHandler extensionHandler;
	public final MemoryAccess bus;
	public final MemoryAccess memory;
	private MemoryBus portBus;
	private TransferSource interruptController;
	public long eip;

	public Cpu(MemoryAccess bus, MemoryBus portBus, TransferSource interruptController) {
		escapeDB = escapeD9 = escapeD8 = undefinedOp;
		escapeDC = escapeDA = escapeD8;
		escapeDD = escapeD8;
		escapeDE = escapeD8;
		escapeDF = escapeD8;
		extensionHandler = escapeD8;
		opcodeDispatcher = new OpcodeDispatcher();
		interpreter = new Interpreter();
		dispatcher3 = new OpcodeDispatcher3();
		dispatcher2 = new OpcodeDispatcher2();
		this.bus = bus;
		this.memory = bus;
		this.portBus = portBus;
		this.interruptController = interruptController;
		this.registers[0] = new RegisterValue();
		this.registers[1] = new RegisterValue();
		this.registers[2] = new RegisterValue();
		this.registers[3] = new RegisterValue();
		this.registers[4] = new RegisterValue();
		this.registers[5] = new RegisterValue();
		this.registers[6] = new RegisterValue();
		this.registers[7] = new RegisterValue();
		this.eip = 0L;
		this.segments[1] = new WideOffsetAdder(this);
		this.segments[2] = new SmallOffsetAdder(this);
		this.segments[3] = new CheckedOffsetAdder(this);
		this.segments[0] = new CheckedOffsetAdder(this);
		this.segments[4] = new CheckedOffsetAdder(this);
		this.segments[5] = new CheckedOffsetAdder(this);
	}

	/**
	 * descriptor is null whenever isProtectedMode() is false (see lookupDescriptor) and is only
	 * dereferenced in the branch where it is true.
	 */
	private void loadSegmentRegister(int slot, short selector, Descriptor descriptor) {
		if (isRealMode()) {
			segments[slot].setBaseFromSelector(selector);
			return ;
		}

		if (isProtectedMode()) {
			segments[slot].loadDescriptor(selector, descriptor.toSegmentDescriptor());
		} else {
			segments[slot].loadRealMode(selector);
		}
	}

	/**
	 * Real mode always allows access; protected mode without VM allows it when CPL <= IOPL; every
	 * other case defers to the task register's check, which may itself throw.
	 */
	private boolean isIoAllowed(int port) throws CpuException {
		if (isRealMode()) {
			return true;
		} else if (isProtectedMode() && cpl <= flags.getIopl()) {
			return true;
		} else {
			return tr.isIoPermitted(port);
		}
	}

	public final byte readByte(int segment, int offset) throws CpuException {
		long address = segments[segment].toLinearAddress(offset);
		return bus.readByte(cpl, address);
	}
	public final byte readMem(int segment, int offset) throws CpuException { return readByte(segment, offset); }
	public final byte readSegmentByte(int segment, int offset) throws CpuException { return readByte(segment, offset); }

	public final byte readByte(long address) throws CpuException {
		return bus.readByte(cpl, address);
	}

	/**
	 * Runs instructions until the cycle budget is reached, a CpuException is raised or the CPU
	 * shuts down, and returns the cycles counted. Any exception ends this call, so the caller re-enters
	 * with a fresh budget. A CPU that has shut down runs nothing and reports 0.
	 */
	public final int run(int budget) {
		int oldCs;
		cycleBudget = budget;
		if (!shutdown) {
			running = true;
			for (cycles = 0; cycles < budget; ) {
				// Captured before execution so the shutdown message shows the CS the faulting
				// instruction started in, even if it had already loaded a new CS.
				oldCs = segments[1].getSelector();
				try {
					// While waiting (HLT), no instruction is fetched; the loop only polls for an
					// interrupt, and a delivered one ends the wait.
					if (!waitingForInterrupt) {
						instrStartEip = eip;
						opcode = fetchUnsignedByte();
						// Reset on every fetch from the CS size, so any change to addressSize32 lasts
						// only for the instruction being executed.
						addressSize32 = segments[1].isBig();
						handler.execute(this);
						// Counted only after a successful execute; an instruction that throws adds
						// nothing here.
						cycles += 3;
					}
					// Negative values from the controller mean nothing is delivered and the
					// wait goes on.
					if (flags.isInterruptEnabled() && !skipInterrupt && this.interruptController.hasMore()) {
						int vector = this.interruptController.nextValue();
						if (vector >= 0) {
							InterruptHandler.interruptVector(this, vector);
							waitingForInterrupt = false;
						}
					}
					skipInterrupt = false;
					// Halted and nothing delivered: the rest of the slice passes idle, so that the
					// devices tick and an interrupt can wake the CPU on a later call.
					if (waitingForInterrupt) {
						cycles = budget;
					}
				} catch (CpuException e) {
					// Rewinds to the first byte of the faulting instruction. For the budget signal
					// (-2) this makes the interrupted instruction start over on the next call
					// instead of resuming halfway.
					eip = instrStartEip;
					// The faulting instruction may have changed CS partway, so the handler is
					// chosen again from the CS size now in effect.
					if (segments[1].isBig()) {
						handler = interpreter;
					} else {
						handler = opcodeDispatcher;
					}
					// -2 only ends this slice; -1 is treated as shutdown and stops the CPU; any other
					// vector is delivered to the guest, and a second exception during that
					// delivery shuts it down too.
					switch (e.getVector()) {
						case -2:
							break;
						case -1:
							System.err.println("CPU Shutdown" + String.format(" @ 0x%04x:0x%08x", oldCs & 0xffff, eip));
							System.err.println(String.format("op-code=0x%02x", opcode));
							e.printStackTrace();
							running = false;
							shutdown = true;
							break;
						default:
							try {
								InterruptHandler.handleCpuException(this, e);
							} catch (CpuException dblFault) {
								System.err.println("CPU Exception(2nd) " + dblFault.getMnemonic() + String.format(" @ 0x%04x:0x%08x (0x%08x)", segments[1].getSelector() & 0xffff, eip, dblFault.getErrorCode()));
								running = false;
								shutdown = true;
								dblFault.printStackTrace();
								ExceptionPool.recycle(dblFault);
							}
							break;
					}
					// The exception object goes back to the pool here and must not be touched
					// afterwards; the nested one is recycled separately.
					ExceptionPool.recycle(e);
					break;
				}
			}
		} else {
			running = false;
			cycles = 0;
		}
		return cycles;
	}
	public final int runCycles(int budget) { return run(budget); }

	public final void reset() {
		registers[0].value = 0;
		registers[1].value = 0;
		registers[2].value = 1056;
		registers[3].value = 0;
		registers[4].value = 0;
		registers[5].value = 0;
		registers[6].value = 0;
		registers[7].value = 0;
		eip = 0xfff0;
		flags.setEflags(2);
		cr0.value = 0x60000000;
		cr3.value = 0;
		gdt.base = 0;
		gdt.limit = 0xffff;
		idt.base = 0;
		idt.limit = 0x03ff;
		segments[1].reset();
		segments[2].reset();
		segments[3].reset();
		segments[0].reset();
		segments[4].reset();
		segments[5].reset();
		// Slots 6 and 7 share the SS and DS objects, so later loads into SS or DS are seen through
		// them. decodeModRm depends on this, so reset() must run before any instruction.
		segments[6] = segments[2];
		segments[7] = segments[3];
		// handler is null until this line runs, so run() must not be called before reset().
		handler = opcodeDispatcher;
		addressSize32 = false;
		repeating = false;
		shutdown = false;
		waitingForInterrupt = false;
		cpuMode = CPU_MODE_REAL;
		cpl = 0;
		skipInterrupt = false;
		bus.setPaging(false);
		bus.setA20Masked(true);
	}

	/**
	 * A refused port raises vector 13 with error code 0 after logging the port.
	 */
	public final void writePortByte(int port, byte value) throws CpuException {
		if (!isIoAllowed(port)) {
			System.err.println(String.format("outb(): access not allowed. (port=0x%04x)", port));
			throw ExceptionPool.obtain(13, 0);
		}
		portBus.writeByte(port, value);
	}
	public final void writePort(int port, byte value) throws CpuException { writePortByte(port, value); }

	public final void writeByte(int segment, int offset, byte value) throws CpuException {
		long location = segments[segment].toLinearAddress(offset);
		bus.writeByte(cpl, location, value);
	}
	public final void writeSegmentByte(int segment, int offset, byte value) throws CpuException { writeByte(segment, offset, value); }

	public final void writeDword(int segment, int offset, int value) throws CpuException {
		long location = segments[segment].toLinearAddress(offset);
		bus.writeDword(cpl, location, value);
	}
	public final void storeDword(int segment, int offset, int value) throws CpuException { writeDword(segment, offset, value); }

	public final void writeWord(int segment, int offset, short value) throws CpuException {
		long location = segments[segment].toLinearAddress(offset);
		bus.writeWord(cpl, location, value);
	}
	public final void storeWord(int segment, int offset, short value) throws CpuException { writeWord(segment, offset, value); }
	public final void writeStackFrame(int segment, int offset, short value) throws CpuException { writeWord(segment, offset, value); }

	public final void writePortWord(int port, short value) throws CpuException {
		if (!isIoAllowed(port)) {
			System.err.println(String.format("outw(): access not allowed. (port=0x%04x)", port));
			throw ExceptionPool.obtain(13, 0);
		}
		portBus.writeWord(port, value);
	}
	public final void writePort(int port, short value) throws CpuException { writePortWord(port, value); }

	public final void writeByte(long linearAddress, byte value) throws CpuException {
		bus.writeByte(cpl, linearAddress, value);
	}

	public final void writeDword(long linearAddress, int value) throws CpuException {
		bus.writeDword(cpl, linearAddress, value);
	}

	public final void writeWord(long linearAddress, short value) throws CpuException {
		bus.writeWord(cpl, linearAddress, value);
	}

	public final void loadSs(short selector) throws CpuException {
		Descriptor descriptor = lookupDescriptor(selector);
		loadSegmentRegister(2, selector, descriptor);
	}
	public final void setSs(short selector) throws CpuException { loadSs(selector); }

	/**
	 * Also reselects the execution handler, so every CS change must pass through here for the
	 * 32-bit/16-bit choice to stay in step.
	 */
	public final void loadCs(short selector, SegmentDescriptor descriptor) {
		if (isRealMode()) {
			segments[1].setBaseFromSelector(selector);
		} else {
			if (isProtectedMode()) {
				segments[1].loadDescriptor(selector, descriptor);
			} else {
				segments[1].loadRealMode(selector);
			}
		}

		if (segments[1].isBig()) {
			handler = interpreter;
		} else {
			handler = opcodeDispatcher;
		}
	}

	/**
	 * Does nothing unless in protected mode without VM. A selector with bit 2 (the table-indicator
	 * bit) set raises -1, which run() treats as shutdown.
	 */
	public final void writeDescriptor(short selector, Descriptor descriptor) throws CpuException {
		if (isProtectedMode()) {
			if ((selector & 4) != 0) {
				throw ExceptionPool.obtain(-1, 0);
			}
			gdt.setDescriptor(this, selector, descriptor);
		}
	}

	public final short readWord(int segment, int offset) throws CpuException {
		long address = segments[segment].toLinearAddress(offset);
		return bus.readWord(cpl, address);
	}
	public final short loadWord(int segment, int offset) throws CpuException { return readWord(segment, offset); }

	public final short readWord(long address) throws CpuException {
		return bus.readWord(cpl, address);
	}

	public final void dumpState() {
		System.out.print("EAX=" + String.format("0x%08x, ", registers[0].value));
		System.out.print("ECX=" + String.format("0x%08x, ", registers[1].value));
		System.out.print("EDX=" + String.format("0x%08x, ", registers[2].value));
		System.out.println("EBX=" + String.format("0x%08x", registers[3].value));
		System.out.print("ESP=" + String.format("0x%08x, ", registers[4].value));
		System.out.print("EBP=" + String.format("0x%08x, ", registers[5].value));
		System.out.print("ESI=" + String.format("0x%08x, ", registers[6].value));
		System.out.println("EDI=" + String.format("0x%08x", registers[7].value));
		System.out.print("EIP=" + String.format("0x%08x, ", eip));
		System.out.print("EFL=" + String.format("0x%08x, ", flags.getEflags()));
		System.out.println("CPL=" + String.format("%d", cpl));
		System.out.print("CR0=" + String.format("0x%08x, ", cr0.value));
		System.out.print("CR2=" + String.format("0x%08x, ", bus.getFaultAddress() & 0xffffffffL));
		System.out.println("CR3=" + String.format("0x%08x", cr3.value));
		System.out.println(String.format("ES=0x%04x (base=0x%08x, limit=0x%08x%s)", segments[0].selector, segments[0].base, segments[0].limit, segments[0].big ? ", size32" : ""));
		System.out.println(String.format("CS=0x%04x (base=0x%08x, limit=0x%08x%s)", segments[1].selector, segments[1].base, segments[1].limit, segments[1].big ? ", size32" : ""));
		System.out.println(String.format("SS=0x%04x (base=0x%08x, limit=0x%08x%s)", segments[2].selector, segments[2].base, segments[2].limit, segments[2].big ? ", size32" : ""));
		System.out.println(String.format("DS=0x%04x (base=0x%08x, limit=0x%08x%s)", segments[3].selector, segments[3].base, segments[3].limit, segments[3].big ? ", size32" : ""));
		System.out.println(String.format("FS=0x%04x (base=0x%08x, limit=0x%08x%s)", segments[4].selector, segments[4].base, segments[4].limit, segments[4].big ? ", size32" : ""));
		System.out.println(String.format("GS=0x%04x (base=0x%08x, limit=0x%08x%s)", segments[5].selector, segments[5].base, segments[5].limit, segments[5].big ? ", size32" : ""));
		System.out.print("GDTR=" + String.format("0x%08x:0x%04x, ", gdt.base, gdt.limit));
		System.out.println("IDTR=" + String.format("0x%08x:0x%04x", idt.base, idt.limit));
		System.out.println(String.format("LDTR=0x%04x (base=0x%08x, limit=0x%04x)", ldtr.selector, ldtr.base, ldtr.limit));
		System.out.println(String.format("TSSR=0x%04x (base=0x%08x, limit=0x%04x)", tr.selector, tr.base, tr.limit));
		System.out.println(cycles + " clock(s)");
		try {
			// Prints 16 words from SS:ESP. A fault while reading is printed and recycled here
			// rather than propagated.
			int segment = segments[2].getSelector() & 0xffff, offset = registers[4].value, value;
			for (int i = 0; i < 16; i++) {
				value = readWord(segments[2].toLinearAddress(offset + i * 2)) & 0xffff;
				System.out.println(String.format("%04x:%08x 0x%04x", segment, offset + i * 2, value));
			}
		} catch (CpuException e) {
			e.printStackTrace();
			ExceptionPool.recycle(e);
		}
	}
	public final void handleShutdown() { dumpState(); }

	public final void setCpl(int level) {
		cpl = level;
	}

	public final void loadDs(short selector) throws CpuException {
		Descriptor descriptor = lookupDescriptor(selector);
		loadSegmentRegister(3, selector, descriptor);
	}
	public final void setDs(short selector) throws CpuException { loadDs(selector); }

	public final int readDword(int segment, int offset) throws CpuException {
		long address = segments[segment].toLinearAddress(offset);
		return bus.readDword(cpl, address);
	}
	public final int loadDword(int segment, int offset) throws CpuException { return readDword(segment, offset); }

	public final int readDword(long address) throws CpuException {
		return bus.readDword(cpl, address);
	}

	public final void halt() {
		this.waitingForInterrupt = true;
	}

	/**
	 * Adds to the running count and throws vector -2 once the budget is used. With budget 100,
	 * cycles 98 and value 2, the count reaches 100 and run() stops, rewinding to the current
	 * instruction.
	 */
	public final void advanceCycles(int value) throws CpuException {
		cycles += value;
		if (cycles >= cycleBudget) {
			throw ExceptionPool.obtain(-2, 0);
		}
	}
	public final void tick(int value) throws CpuException { advanceCycles(value); }
	public final void advance(int value) throws CpuException { advanceCycles(value); }

	/**
	 * Called for port 0x5F, which on this machine is the I/O wait port; nothing sets the vector up,
	 * so the write only spends an instruction's time instead of delivering it.
	 */
	public final void raiseInterrupt(int vector) {
		cycles += 3;
	}

	public final void loadEs(short selector) throws CpuException {
		Descriptor descriptor = lookupDescriptor(selector);
		loadSegmentRegister(0, selector, descriptor);
	}
	public final void setEs(short selector) throws CpuException { loadEs(selector); }

	/**
	 * In real mode, setting bit 0 switches to protected mode, and paging is taken from bit 31 on
	 * that switch. In protected mode without VM the value is stored, paging is taken from bit 31,
	 * and clearing bit 0 returns to real mode.
	 */
	public final void setCr0(int value) throws CpuException {
		System.out.println(String.format("setCR0(0x%08x)", value));
		if (isVirtual8086Mode()) {
			throw ExceptionPool.obtain(13, 0);
		} else {
			if (isRealMode()) {
				if ((value & 1) != 0) {
					cpuMode = 1;
					bus.setPaging((0x80000000 & value) != 0);
				}
				cr0.value = value;
			} else {
				cr0.value = value;
				bus.setPaging((0x80000000 & value) != 0);
				if ((value & 1) == 0) {
					cpuMode = 0;
				}
			}
		}
	}

	public final void writePortDword(int port, int value) throws CpuException {
		if (!isIoAllowed(port)) {
			System.err.println(String.format("outl(): access not allowed. (port=0x%04x)", port));
			throw ExceptionPool.obtain(13, 0);
		}
		portBus.writeDword(port, value);
	}

	public final void loadFs(short selector) throws CpuException {
		Descriptor descriptor = lookupDescriptor(selector);
		loadSegmentRegister(4, selector, descriptor);
	}
	public final void setFs(short selector) throws CpuException { loadFs(selector); }

	public final boolean isShutdown() {
		return shutdown;
	}

	public final int getCpl() {
		return cpl;
	}

	public final void loadGs(short selector) throws CpuException {
		Descriptor descriptor = lookupDescriptor(selector);
		loadSegmentRegister(5, selector, descriptor);
	}
	public final void setGs(short selector) throws CpuException { loadGs(selector); }

	public final void setCr2(int value) throws CpuException {
		System.out.println(String.format("setCR2(0x%08x)", value));
		if (isVirtual8086Mode()) {
			throw ExceptionPool.obtain(13, 0);
		}
		bus.setFaultAddress(value);
	}

	/**
	 * The bus receives the value with the low 12 bits cleared, while cr3 keeps it whole:
	 * 0x00123abc becomes 0x00123000.
	 */
	public final void setCr3(int value) throws CpuException {
		System.out.println(String.format("setCR3(0x%08x)", value));
		if (isVirtual8086Mode()) {
			throw ExceptionPool.obtain(13, 0);
		}
		cr3.value = value;
		bus.setCr3(value & 0xfffff000);
	}

	/**
	 * ESP is lowered before the write, so a write that faults leaves it already lowered. With a
	 * 16-bit SS the write offset is masked to 16 bits.
	 */
	public final void pushWord(short value) throws CpuException {
		if (segments[2].isBig()) {
			registers[4].subValue(2);
			writeWord(2, registers[4].value, value);
		} else {
			registers[4].subWord(2);
			writeWord(2, registers[4].value & 0xffff, value);
		}
	}
	public final void push(short value) throws CpuException { pushWord(value); }
	public final void push16(short value) throws CpuException { pushWord(value); }

	public final boolean isRealMode() {
		return cpuMode == CPU_MODE_REAL;
	}

	/**
	 * Returns null outside protected mode without VM. A selector with bit 2 set raises -1
	 * (shutdown); otherwise the entry is read from the GDT.
	 */
	public final Descriptor lookupDescriptor(short selector) throws CpuException {
		if (!isProtectedMode()) {
			return null;
		} else {
			if ((selector & 4) != 0) {
				throw ExceptionPool.obtain(-1, 0);
			} else {
				return gdt.getDescriptor(this, selector);
			}
		}
	}
	public final Descriptor getDescriptor(short selector) throws CpuException { return lookupDescriptor(selector); }

	public final void pushDword(int value) throws CpuException {
		if (segments[2].isBig()) {
			registers[4].subValue(4);
			writeDword(2, registers[4].value, value);
		} else {
			registers[4].subWord(4);
			writeDword(2, registers[4].value & 0xffff, value);
		}
	}
	public final void push32(int value) throws CpuException { pushDword(value); }

	/**
	 * cpuMode is only ever 0 or 1, so exactly one of isRealMode, isProtectedMode and
	 * isVirtual8086Mode is true; the two protected variants differ only in the VM flag.
	 */
	public final boolean isProtectedMode() {
		return cpuMode == CPU_MODE_PROTECTED && (!flags.isVirtual8086());
	}

	public final byte inByte(int port) throws CpuException {
		if (!isIoAllowed(port)) {
			System.err.println(String.format("inb(): access not allowed. (port=0x%04x)", port));
			throw ExceptionPool.obtain(13, 0);
		}
		return portBus.readByte(port);
	}

	/**
	 * Unlike lookupDescriptor, reads the GDT regardless of the CPU mode.
	 */
	public final Descriptor fetchDescriptor(short selector) throws CpuException {
		if ((selector & 4) != 0) {
			throw ExceptionPool.obtain(-1, 0);
		}
		return gdt.getDescriptor(this, selector);
	}

	public final boolean isVirtual8086Mode() {
		return cpuMode == CPU_MODE_PROTECTED && flags.isVirtual8086();
	}

	public final byte fetchByte() throws CpuException {
		// translate CS:EIP to a linear address.
		long eipAddress = segments[1].toLinearAddress((int)eip);
		// fetch the actual byte.
		byte result = bus.readByte(cpl, eipAddress);
		// handle address increment.
		eip++;
		// Keeps EIP within 32 bits: 0xffffffff + 1 wraps to 0.
		eip &= 0xffffffffL;
		return result;
	}
	public final byte readImm8() throws CpuException { return fetchByte(); }
	public final byte fetchImm8() throws CpuException { return fetchByte(); }
	public final byte readByte() throws CpuException { return fetchByte(); }

	public final short inWord(int port) throws CpuException {
		if (!isIoAllowed(port)) {
			System.err.println(String.format("inw(): access not allowed. (port=0x%04x)", port));
			throw ExceptionPool.obtain(13, 0);
		}
		return portBus.readWord(port);
	}

	public final int fetchUnsignedByte() throws CpuException {
		return fetchByte() & 0xff;
	}
	public final int readImm8Int() throws CpuException { return fetchUnsignedByte(); }
	public final int readByteUnsigned() throws CpuException { return fetchUnsignedByte(); }

	public final int inDword(int port) throws CpuException {
		if (!isIoAllowed(port)) {
			System.err.println(String.format("inl(): access not allowed. (port=0x%04x)", port));
			throw ExceptionPool.obtain(13, 0);
		}
		return portBus.readDword(port);
	}

	public final short fetchWord() throws CpuException {
		// translate CS:EIP to a linear address.
		long eipAddress = segments[1].toLinearAddress((int)eip);
		// fetch the actual word.
		final short result = readWord(eipAddress);
		// handle address increment.
		eip += 2;
		eip &= 0xffffffffL;
		return result;
	}
	public final short readWord() throws CpuException { return fetchWord(); }
	public final short readRel16() throws CpuException { return fetchWord(); }

	public final int fetchUnsignedWord() throws CpuException {
		return fetchWord() & 0xffff;
	}
	public final int readWordUnsigned() throws CpuException { return fetchUnsignedWord(); }
	public final int readAddr16() throws CpuException { return fetchUnsignedWord(); }

	public final int fetchDword() throws CpuException {
		long eipAddress = segments[1].toLinearAddress((int)eip);
		// fetch the actual dword.
		int result = readDword(eipAddress);
		// handle address increment.
		eip += 4;
		eip &= 0xffffffffL;
		return result;
	}
	public final int readAddr32() throws CpuException { return fetchDword(); }
	public final int readDword() throws CpuException { return fetchDword(); }

	// Decodes the ModR/M byte (and the SIB byte for 32-bit addressing) into the operand context.
	public final void decodeModRm() throws CpuException {
		if (addressSize32) {
			OperandContext ctx = operandContext;
			byte modrm = ctx.cpu.fetchByte();
			// mod stays in its original bit position, so the cases compare against 0x00, 0x40,
			// 0x80 and 0xc0.
			final int mod = modrm & 0xc0;
			final int rm = modrm & 7;

			ctx.registers.index = ctx.registers.regNumber = ctx.registers.opExt = ctx.registers.reg = ctx.registers.group = (modrm >> 3) & 7;
			if (mod == 0xc0) {
				ctx.operand.select(rm);
				return ;
			}

			ctx.operand.select(-1);
			if (rm == 4) {
				byte sib = ctx.cpu.fetchByte();
				final int base = sib & 7;
				final int index = (sib >> 3) & 7;
				final int scale = (sib >> 6) & 3;
				// With base 5, mod 0 means a 32-bit displacement with no base register, addressed
				// through DS; any other mod uses EBP and SS.
				if (base == 5) {
					if (mod == 0) {
						ctx.operand.segment = 7;
						ctx.operand.offset = ctx.cpu.fetchDword();
					} else {
						ctx.operand.segment = 6;
						ctx.operand.offset = ctx.cpu.registers[5].value;
					}
				} else if (base == 4) {
					ctx.operand.segment = 6;
					ctx.operand.offset = ctx.cpu.registers[4].value;
				} else {
					ctx.operand.segment = 7;
					ctx.operand.offset = ctx.cpu.registers[base].value;
				}
				// An index field of 4 means no index register.
				if (index != 4) {
					// Scale is a shift count: index EDX = 0x10 with scale 3 adds 0x80.
					ctx.operand.offset += ctx.cpu.registers[index].value << scale;
				}
				switch (mod) {
					case 0x40:
						// fetchByte() returns a signed byte, so a displacement byte 0xf0 subtracts
						// 16.
						ctx.operand.offset += ctx.cpu.fetchByte();
						break;
					case 0x80:
						ctx.operand.offset += ctx.cpu.fetchDword();
						break;
				}
				ctx.operand.address = ctx.cpu.segments[ctx.operand.segment].toLinearAddress(ctx.operand.offset);
				return ;
			}

			// With rm 5, mod 0 is a bare 32-bit displacement through DS; otherwise EBP is the base
			// and SS the segment.
			if (rm == 5) {
				switch (mod) {
					case 0x00:
						ctx.operand.segment = 7;
						ctx.operand.offset = ctx.cpu.fetchDword();
						break;
					case 0x40:
						ctx.operand.segment = 6;
						ctx.operand.offset = ctx.cpu.registers[5].value;
						ctx.operand.offset += ctx.cpu.fetchByte();
						break;
					default:
						ctx.operand.segment = 6;
						ctx.operand.offset = ctx.cpu.registers[5].value;
						ctx.operand.offset += ctx.cpu.fetchDword();
						break;
				}
			} else {
				ctx.operand.segment = 7;
				ctx.operand.offset = ctx.cpu.registers[rm].value;
				switch (mod) {
					case 0x40:
						ctx.operand.offset += ctx.cpu.fetchByte();
						break;
					case 0x80:
						ctx.operand.offset += ctx.cpu.fetchDword();
						break;
				}
			}
			ctx.operand.address = ctx.cpu.segments[ctx.operand.segment].toLinearAddress(ctx.operand.offset);
		} else {
			OperandContext ctx = operandContext;
			byte modrm = ctx.cpu.fetchByte();
			final int mod = modrm & 0xc0;
			final int rm = modrm & 7;

			ctx.registers.index = ctx.registers.regNumber = ctx.registers.opExt = ctx.registers.reg = ctx.registers.group = (modrm >> 3) & 7;
			if (mod == 0xc0) {
				ctx.operand.select(rm);
				return ;
			}

			ctx.operand.select(-1);
			// With rm 6, mod 0 is a bare unsigned 16-bit displacement through DS; otherwise BP is
			// the base and SS the segment.
			if (rm == 6) {
				switch (mod) {
					case 0x00:
						ctx.operand.segment = 7;
						ctx.operand.offset = ctx.cpu.fetchUnsignedWord();
						break;
					case 0x40:
						ctx.operand.segment = 6;
						ctx.operand.offset = (ctx.cpu.registers[5].value & 0xffff) + ctx.cpu.fetchByte();
						break;
					default:
						ctx.operand.segment = 6;
						// fetchWord() is signed, but the mask below brings the sum back into
						// 0..0xffff.
						ctx.operand.offset = (ctx.cpu.registers[5].value & 0xffff) + ctx.cpu.fetchWord();
						break;
				}
			} else {
				switch (rm) {
					case 0:
						ctx.operand.segment = 7;
						ctx.operand.offset = ((ctx.cpu.registers[3].value & 0xffff) + (ctx.cpu.registers[6].value & 0xffff));
						break;
					case 1:
						ctx.operand.segment = 7;
						ctx.operand.offset = ((ctx.cpu.registers[3].value & 0xffff) + (ctx.cpu.registers[7].value & 0xffff));
						break;
					case 2:
						ctx.operand.segment = 6;
						ctx.operand.offset = ((ctx.cpu.registers[5].value & 0xffff) + (ctx.cpu.registers[6].value & 0xffff));
						break;
					case 3:
						ctx.operand.segment = 6;
						ctx.operand.offset = ((ctx.cpu.registers[5].value & 0xffff) + (ctx.cpu.registers[7].value & 0xffff));
						break;
					case 4:
						ctx.operand.segment = 7;
						ctx.operand.offset = (ctx.cpu.registers[6].value & 0xffff);
						break;
					case 5:
						ctx.operand.segment = 7;
						ctx.operand.offset = (ctx.cpu.registers[7].value & 0xffff);
						break;
					default:
						ctx.operand.segment = 7;
						ctx.operand.offset = (ctx.cpu.registers[3].value & 0xffff);
						break;
				}
				switch (mod) {
					case 0x40:
						ctx.operand.offset += ctx.cpu.fetchByte();
						break;
					case 0x80:
						ctx.operand.offset += ctx.cpu.fetchWord();
						break;
				}
			}
			// 16-bit offsets wrap: BX = 0xffff plus SI = 0x0002 gives 0x10001, kept as 0x0001.
			ctx.operand.offset &= 0xffff;
			ctx.operand.address = ctx.cpu.segments[ctx.operand.segment].toLinearAddress(ctx.operand.offset);
		}
	}
	public final void decodeModrm() throws CpuException { decodeModRm(); }
	public final void decodeModRM() throws CpuException { decodeModRm(); }
	public final void skip() throws CpuException { decodeModRm(); }

	/**
	 * The read comes first, so a faulting read leaves the stack pointer unchanged. In 16-bit mode
	 * the short cast wraps SP: 0xfffe + 2 becomes 0x0000.
	 */
	public final short popWord() throws CpuException {
		final short result;
		if (segments[2].isBig()) {
			final int value = registers[4].value;
			result = readWord(2, value);
			registers[4].value = value + 2;
		} else {
			final int value = registers[4].value & 0xffff;
			result = readWord(2, value);
			registers[4].setWord((short)(value + 2));
		}
		return result;
	}
	public final short pop() throws CpuException { return popWord(); }

	public final int popDword() throws CpuException {
		final int result;
		if (segments[2].isBig()) {
			final int value = registers[4].value;
			result = readDword(2, value);
			registers[4].value = value + 4;
		} else {
			final int addr = registers[4].value & 0xffff;
			result = readDword(2, addr);
			registers[4].setWord((short)(addr + 4));
		}
		return result;
	}

}
