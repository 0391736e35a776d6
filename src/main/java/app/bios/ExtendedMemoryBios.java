/*
 * Implements INT 1Fh. Function AH=90h copies a block of memory between the source and destination
 * segments described in a descriptor table at segment 0 plus regs[3]. Any other function is only
 * logged.
 */
package app.bios;

import emu.cpu.CpuException;
import emu.cpu.Descriptor;
import emu.cpu.ExceptionPool;
import emu.cpu.SegmentDescriptor;

public final class ExtendedMemoryBios {
	private final Machine machine;
	
	public ExtendedMemoryBios(final Machine machine) {
		this.machine = machine;
	}

	public final void handleInt1Fh(final int ax) throws CpuException {
		// The function number is AH, so AX 0x9012 selects case 0x9000.
		switch (0xff00 & ax) {
		case 0x9000:
			final long tableAddr = machine.cpu.segs[0].toLinear(machine.cpu.regs[3].get());

			// get source descriptor info
			final int psDescLow  = machine.cpu.readDword(tableAddr + 0x10);
			final int psDescHigh = machine.cpu.readDword(tableAddr + 0x14);
			// The source descriptor is read as two dwords at table offset 0x10, and the
			// destination descriptor at offset 0x18.
			final SegmentDescriptor psDesc = new Descriptor(psDescHigh, psDescLow).toSegmentDescriptor();
			// get dest descriptor info
			final int pdDescLow  = machine.cpu.readDword(tableAddr + 0x18);
			final int pdDescHigh = machine.cpu.readDword(tableAddr + 0x1c);
			final SegmentDescriptor pdDesc = new Descriptor(pdDescHigh, pdDescLow).toSegmentDescriptor();
			
			// get params
			long src = (psDesc.getBase() & 0xffffffL) + machine.cpu.regs[6].get();
			// Each base is cut to 24 bits and then gets the offset from regs[6] or regs[7] added.
			// For example, base 0x100000 with offset 0x10 gives 0x100010.
			long dst = (pdDesc.getBase() & 0xffffffL) + machine.cpu.regs[7].get();
			int length = machine.cpu.regs[1].get();
			// A count of zero in regs[1] means 65536 bytes.
			if (length == 0)
				length = (1 << 16);
			// A segment that is not present throws exception -1 before any byte is copied.
			if (!psDesc.isPresent() || !pdDesc.isPresent()) {
				throw ExceptionPool.obtain(-1, 0);
			}

			// move memory
			final boolean a20 = machine.mmu.isA20Masked();
			// A20 masking is turned off for the copy, so addresses above 1 MB are not wrapped, and
			// the saved state is put back afterwards. Carry is cleared only when the copy ends
			// normally.
			machine.mmu.setA20Masked(false);
			for (int i = 0; i < length; i++) {
				machine.cpu.writeByte(dst++, machine.cpu.readByte(src++));
			}
			machine.mmu.setA20Masked(a20);
			machine.cpu.flags.clearCarryFlag();
			break;

		default:
			System.err.println(String.format("PMemBIOS.int1Fh(AX=0x%04x)", ax));
			break;
		}
	}
}
