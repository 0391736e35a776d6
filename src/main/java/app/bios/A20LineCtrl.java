/*
 * Serves one I/O port: a read gives 1 when the CPU memory has A20 masked and 0 otherwise, and a
 * write of 0x02 or 0x03 clears or sets that mask.
 */
package app.bios;

import app.memory.PortDevice;

/**
 * Port handler for A20 masking. Data values 0xa0 and 0xe0 are passed on to
 * machine.dipSwitches.setPosition instead.
 */
final class A20LineCtrl extends PortDevice {
    private Machine machine;

    A20LineCtrl(final Machine machine) {
        this.machine = machine;
    }

    @Override
    public final byte readByte(int port) {
        return machine.cpu.memory.isA20Masked() ? (byte) 1 : 0;
    }

    @Override
    public final void writeByte(int port, byte data) {
        // The byte is masked to 0..255 so that values such as 0xa0, which are negative as a Java
        // byte, match their case labels. Any value without a case is only logged.
        switch (data & 0xff) {
        case 0x02:
            machine.cpu.memory.setA20Masked(false);
            break;

        case 0x03:
            machine.cpu.memory.setA20Masked(true);
            break;

        case 0xa0:
            machine.dipSwitches.setPosition(0);
            break;

        case 0xe0:
            machine.dipSwitches.setPosition(1);
            break;

        default:
            System.err.println(String.format("A20LineCtrl: data=0x%02x", data & 0xff));
            break;
        }
    }
}
