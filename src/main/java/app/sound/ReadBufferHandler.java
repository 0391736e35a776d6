/*
 * Serves the reply that CommandProcessor prepares: each read returns the next byte of bufferB
 * until expected bytes have gone, then -1. Writes pass to writeCommand, which starts a new
 * command.
 */
package app.sound;

import app.memory.PortDevice;

final class ReadBufferHandler extends PortDevice {

    private CommandProcessor owner;

    ReadBufferHandler(CommandProcessor owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final byte readByte(int port) {
        if (this.owner.readIndex < this.owner.expected) {
            byte data = this.owner.bufferB[this.owner.readIndex++];
            // After the last byte both counters return to 0, so reads give -1 until a command sets
            // expected again.
            if (this.owner.readIndex == this.owner.expected) {
                this.owner.readIndex = 0;
                this.owner.expected = 0;
            }
            return data;
        }
        return -1;
    }

    @Override
    public final void writeByte(int port, byte data) {
        this.owner.writeCommand(data);
    }

}
