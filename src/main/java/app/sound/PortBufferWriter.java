/*
 * Forwards each written byte to ControllerBus.write; a word write passes on only its low byte.
 */
package app.sound;

import app.memory.PortDevice;

final class PortBufferWriter extends PortDevice {

    private ControllerBus bus;

    PortBufferWriter(ControllerBus bus) {
        this.bus = bus;
    }

    @Override
    public final void writeByte(int port, byte data) {
        bus.write(data);
    }

    @Override
    public final void writeWord(int port, short data) {
        writeByte(port, (byte) data);
    }

}
