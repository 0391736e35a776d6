/*
 * Sound-buffer status port: reads build flags from core.soundBuffer and the sample clock, and
 * writes are ignored.
 */
package app.sound;

import app.memory.PortDevice;

final class WaveformPort extends PortDevice {

    private SoundCore core;

    WaveformPort(SoundCore core) {
        this.core = core;
    }

    @Override
    public final byte readByte(int port) {
        byte data;

        // count is twice the number of sample intervals in elapsedTime: rate index 2 gives 22050,
        // an interval of about 45.35, and elapsedTime 100 gives count 4.41.
        final int[] khzTable = {44100, 33080, 22050, 16540, 11025, 8270, 5512, 4135};
        int rateIndex = core.soundBuffer.control & 7;
        double khz = khzTable[rateIndex];
        double interval = 1e6 / khz;
        double count = 2.0 * ((double) core.elapsedTime / interval);

        if (((core.soundBuffer.writePos + 1) & 0x7fff) == core.soundBuffer.readPos) {
            data = (byte) (0x01 | 0x02 | 0x10 | 0x20 | 0x40);   // buffer full
        } else {
            data = (byte) (0x01 | 0x02 | 0x10 | 0x20 | 0x40);
        }

        // Equal read and write positions mean the ring is empty, which leaves bit 6 clear.
        if (core.soundBuffer.writePos == core.soundBuffer.readPos) {
            data = (byte) (0x01 | 0x02 | 0x10 | 0x20); // buffer empty
        }

        if (core.soundBuffer.enabled) {
            data &= 0xdf;
        }

        // An odd whole count clears bit 0, so the bit flips as time advances; 4.41 truncates to 4
        // and keeps it set.
        if (((int) count & 1) != 0) {
            data &= 0xfe;
        }

        return data;
    }

    @Override
    public final void writeByte(int port, byte data) {

    }

}
