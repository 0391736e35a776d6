/*
 * Port handler that sets or clears one bit of port35Handler.value on each write whose upper nibble
 * is zero, and logs every other write.
 */
package app.bios;

import app.memory.PortDevice;

final class SystemPortCtrl extends PortDevice {
    private Machine machine;

    SystemPortCtrl(final Machine machine) {
        this.machine = machine;
    }

    @Override
    public final void writeByte(int port, byte data) {
        // Bit 0 of the data chooses set or clear, and bits 1 to 3 give the bit number. For
        // example, 0x07 sets bit 3 and 0x06 clears it.
        if ((data & 0xf0) == 0) {
            data &= 0xf;
            if ((data & 1) != 0) {
                this.machine.port35Handler.value |= (1 << (data >> 1));
            } else {
                this.machine.port35Handler.value &= ~(1 << (data >> 1));
            }

        } else {
            System.err.println(String.format("SystemPortCtrl: data=0x%02x", data & 0xff));
        }
    }
}
