/*
 * Command data port over the shared KeyCodeQueue registers: a read returns a pending keyC once and
 * clears it, else keyD, and always clears keyB bit 1.
 */
package app.sound;

import app.memory.PortDevice;

final class CommandPort extends PortDevice {

    private KeyCodeQueue queue;

    CommandPort(KeyCodeQueue queue) {
        this.queue = queue;
    }

    @Override
    public final byte readByte(int port) {
        byte data;

        if (queue.keyC != 0) {
            data = queue.keyC;
            queue.keyC = 0;
        } else {
            data = queue.keyD;
        }

        queue.keyB &= ~0x02;

        return data;
    }

    @Override
    public final void writeByte(int port, byte data) {
        // A write acts only while keyA bit 0 is set: it raises keyB bit 2 and queues 0xfa for the
        // next read.
        if ((queue.keyA & 0x01) != 0) {
            queue.keyB |= 0x04;
            queue.keyC = (byte) 0xfa;
        }
    }

}
