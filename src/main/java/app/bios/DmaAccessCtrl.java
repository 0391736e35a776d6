/*
 * Port handler that holds one access-control byte, starting at 0x84. A write logs and stores the
 * new value, and a read returns the last value stored.
 */
package app.bios;

import app.memory.PortDevice;

final class DmaAccessCtrl extends PortDevice {
	private Machine machine;
	private byte accessCtrl;
	
	DmaAccessCtrl(final Machine machine) {
		this.machine = machine;
		this.accessCtrl = (byte) 0x84;
	}

	@Override
	public final byte readByte(int port) {
		return this.accessCtrl;
	}

	@Override
	public final void writeByte(int port, byte data) {
		System.err.println(String.format("DMAAccessCtrl: data=0x%02x", data & 0xff));
		this.accessCtrl = data;
	}
}
