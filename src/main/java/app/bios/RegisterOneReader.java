package app.bios;

import app.memory.PortDevice;

/**
 * Port that reads register #1.
 */
final class RegisterOneReader extends PortDevice {

    private Machine machine;

    RegisterOneReader(Machine machine) {
        this.machine = machine;
    }

    @Override
    public final byte readByte(int port) {
        // Returns the DIP-switch register unchanged, whatever port number is read.
        return machine.dipSwitches.registers[1];
    }
}
