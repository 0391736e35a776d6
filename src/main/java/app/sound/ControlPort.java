/*
 * Control port over the shared KeyCodeQueue: reads return keyB, and writes store keyA and clear
 * keyB bit 2 when bit 0 is clear.
 */
package app.sound;

import app.memory.PortDevice;

final class ControlPort extends PortDevice {

    private KeyCodeQueue queue;

    ControlPort(KeyCodeQueue queue) {
        this.queue = queue;
    }

    @Override
    public final byte readByte(int port) {
        return queue.keyB;
    }

    @Override
    public final void writeByte(int port, byte value) {
        queue.keyA = value;

        if ((value & 0x01) == 0) {
            queue.keyB &= ~0x04;
        }

        // Bit 6 resets all three registers to fixed values, overriding the value just stored in
        // keyA.
        if ((value & 0x40) != 0) {
            queue.keyA = 0x16;
            queue.keyB = 0x01;
            queue.keyC = 0x00;
        }
    }

}
