/*
 * Data port for DrawEngine: writes go to writeCommand, and reads hand out header bytes one at a
 * time while readPos is below readLimit, else 0xff.
 */
package app.sound;

import app.memory.PortDevice;

final class DataPort extends PortDevice {

    private DrawEngine unit;

    DataPort(DrawEngine unit) {
        this.unit = unit;
    }

    @Override
    public final byte readByte(int port) {
        byte result;
        DrawEngine gdc = unit;

        if (gdc.readPos < gdc.readLimit) {
            result = gdc.header[gdc.readPos++];
            // Draining the last byte zeroes both cursors, so reads return 0xff until a 0xe0
            // command re-arms five bytes.
            if (gdc.readPos == gdc.readLimit) {
                gdc.readPos = 0;
                gdc.readLimit = 0;
            }
        } else {
            result = (byte) 0xff;
        }

        return result;
    }

    @Override
    public final void writeByte(int port, byte data) {
        unit.writeCommand(data);
    }

}
