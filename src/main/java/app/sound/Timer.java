/*
 * Byte and word writes both pass the low eight bits, as 0 to 255, to the owner's setIndex, so the
 * high byte of a word is dropped.
 */
package app.sound;

import app.memory.PortDevice;

final class Timer extends PortDevice {

    private AudioState owner;

    Timer(AudioState owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void writeByte(int port, byte data) {
        this.owner.setIndex(data & 255);
    }

    @Override
    public final void writeWord(int port, short data) {
        this.owner.setIndex(data & 255);
    }

}
