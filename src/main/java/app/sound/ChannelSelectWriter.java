package app.sound;

import app.memory.PortDevice;

final class ChannelSelectWriter extends PortDevice {

    private VideoChip owner;

    ChannelSelectWriter(VideoChip owner) {
        super();
        this.owner = owner;
    }

    /**
     * Bit 0 picks which buffer becomes each plane's readBuffer, assigning the field directly
     * rather than calling setMode. Word writes use the low byte.
     */
    @Override
    public final void writeByte(int port, byte data) {
        for (int i = 0; i < 4; ++i) {
            PlaneBuffer plane = this.owner.planes[i];
            plane.readBuffer = plane.buffers[data & 1];
        }
    }

    @Override
    public final void writeWord(int port, short data) {
        this.writeByte(port, (byte) data);
    }

}
