/*
 * Byte writes give all four of the owner's planes the mode in bit 0 of the data, the same bit for
 * each plane; word writes pass only their low byte down the same path.
 */
package app.sound;

import app.memory.PortDevice;

final class ChannelMaskWriter extends PortDevice {

    private VideoChip owner;

    ChannelMaskWriter(VideoChip owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void writeByte(int port, byte data) {
        for (int i = 0; i < 4; ++i) {
            this.owner.planes[i].setMode(data & 1);
        }
    }

    @Override
    public final void writeWord(int port, short data) {
        this.writeByte(port, (byte) data);
    }

}
