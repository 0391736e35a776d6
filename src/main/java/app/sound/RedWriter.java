/*
 * Port write handler that sets one red entry of AudioState at the current audio.index.
 */
package app.sound;

import app.memory.PortDevice;

final class RedWriter extends PortDevice {

    private AudioState audio;

    RedWriter(AudioState audio) {
        this.audio = audio;
    }

    @Override
    public final void writeByte(int port, byte data) {
        switch (audio.size) {
            case 16:
                // The low nibble is copied into both halves, so data 0x0c stores 0xcc; other sizes
                // store nothing.
                audio.red[audio.index] = (data & 0x0f) | ((data & 0x0f) << 4);
                break;
            default:
                System.err.println("setR() failed.");
                return;
        }
    }
}
