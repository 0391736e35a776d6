/*
 * Single-byte latch port: each write replaces value, and any read returns it; 0xa0 is returned
 * before the first write.
 */
package app.bios;

import app.memory.PortDevice;

/**
 * Port that reads back the last written value.
 */
final class ValuePort extends PortDevice {

    private Machine machine;
    byte value = (byte) 0xa0;

    ValuePort(Machine machine) {
        this.machine = machine;
    }

    @Override
    public final byte readByte(int port) {
        return value;
    }

    @Override
    public final void writeByte(int port, byte data) {
        value = data;
    }
}
