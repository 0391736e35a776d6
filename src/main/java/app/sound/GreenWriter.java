/*
 * Port write handler that sets one green entry of AudioState at the current audio.index.
 */
package app.sound;

import app.memory.PortDevice;

final class GreenWriter extends PortDevice {

    private AudioState audio;

    GreenWriter(AudioState audio) {
        this.audio = audio;
    }

    @Override
    public final void writeByte(int port, byte data) {
        switch (audio.size) {
            case 16:
                // The low nibble is copied into both halves, so data 0x05 stores 0x55; other sizes
                // store nothing.
                audio.green[audio.index] = (data & 0x0f) | ((data & 0x0f) << 4);
                break;
            default:
                System.err.println("setG() failed.");
                return;
        }
    }
}
