/*
 * Port handler where a read gives 1 when the CPU memory has A20 masked and 0 otherwise. Any write
 * unmasks A20, whatever the data byte.
 */
package app.bios;

import app.memory.PortDevice;

final class Port92Ctrl extends PortDevice {
	private Machine machine;

	Port92Ctrl(final Machine machine) {
		this.machine = machine;
	}

	@Override
    public final byte readByte(int port) {
        return (this.machine.cpu.memory.isA20Masked() ? (byte) 1 : (byte) 0);
    }

	@Override
	public final void writeByte(int port, byte data) {
		this.machine.cpu.memory.setA20Masked(false);
	}
}
