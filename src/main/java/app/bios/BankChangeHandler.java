/*
 * Port device that, on a write of 0x10, points the ROM window and its shadow at RAM, and on 0x12
 * points both back at the BIOS ROM. Any other value is only logged to standard error.
 */
package app.bios;

import app.memory.PortDevice;

/**
 * Bank change port.
 */
final class BankChangeHandler extends PortDevice {

    private Machine machine;

    BankChangeHandler(Machine machine) {
        this.machine = machine;
    }

    @Override
    public final void writeByte(int port, byte data) {
        if (data == 0x10) {
            // Enter RAM mode
            machine.romRegion.select(machine.ram);
            // Both regions are switched together, so after either command the window and its
            // shadow map the same store.
            machine.romShadow.select(machine.ram);
        } else if (data == 0x12) {
            // Exit RAM mode
            machine.romRegion.select(machine.biosRom);
            machine.romShadow.select(machine.biosRom);
        } else {
            System.err.println(String.format("BankChange: data=0x%02x",
                    (data & 0xFF)));
        }
    }
}
