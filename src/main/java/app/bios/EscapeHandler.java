/*
 * Handles the escape opcodes: when bit 2 of CR0 is set it throws exception 7, and otherwise it
 * prints "ESC" and calls cpu.skip().
 */
package app.bios;

import emu.cpu.Cpu;
import emu.cpu.CpuException;
import emu.cpu.ExceptionPool;
import cpu.ops.OpHandler;

final class EscapeHandler implements OpHandler {
	private Machine machine;
	
	EscapeHandler(final Machine machine) {
		this.machine = machine;
	}

	@Override
	public final void execute(Cpu cpu) throws CpuException {
		if ((cpu.cr0.getCr0() & 4) != 0) {
			throw ExceptionPool.obtain(7, 0);
		}
		
		System.out.println("ESC");
		cpu.skip();
	}
}
