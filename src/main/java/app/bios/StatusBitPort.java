package app.bios;

import app.memory.PortDevice;

/**
 * Port that reports bit 0 of register #0 as bit 3.
 */
final class StatusBitPort extends PortDevice {

    private Machine machine;

    StatusBitPort(Machine machine) {
        this.machine = machine;
    }

    @Override
    public final byte readByte(int port) {
        // Bit 0 of DIP-switch register #0 is reported as 0x08; every other bit reads as zero.
        return (machine.dipSwitches.registers[0] & 0x01) != 0 ? (byte) 0x08 : (byte) 0x00;
    }
}
