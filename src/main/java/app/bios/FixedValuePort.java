package app.bios;

import app.memory.PortDevice;

/**
 * Port that always reads the same value.
 */
final class FixedValuePort extends PortDevice {

    private Machine machine;

    FixedValuePort(Machine machine) {
        this.machine = machine;
    }

    @Override
    public final byte readByte(int port) {
        // Returns 0xb0 for whatever port number is given.
        return (byte) 0xb0;
    }
}
