/*
 * Port handler whose writes raise interrupt 0x32 on the CPU, whatever the data byte. Any exception
 * from raising it is swallowed.
 */
package app.bios;

import app.memory.PortDevice;

final class InterruptRaiser extends PortDevice {
    private Machine machine;

    InterruptRaiser(final Machine machine) {
        this.machine = machine;
    }

    @Override
    public final void writeByte(int port, byte data) {
        try {
            machine.cpu.raiseInterrupt(0x32);
        } catch (Exception ex) {
            // ignored
        }
    }
}
