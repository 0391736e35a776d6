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
        // Returns the mouse register unchanged, whatever port number is read.
        return machine.mouse.registers[1];
    }
}
