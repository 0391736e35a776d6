/*
 * For every enabled line of the owner bus, a byte write merges that line's value into its pad's
 * readBuffer at address, in the bits set in data only. Example: old 0xF0, data 0x0F and value 0x05
 * give 0xF5.
 */
package app.sound;

public final class ChannelOutput extends MemoryAccess {

    private ControllerBus owner;

    public ChannelOutput(ControllerBus owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void writeByte(final byte[] buffer, final int address, final byte data) {
        for (int j = 0; j < 4; ++j) {
            if (!this.owner.enabledLines[j]) continue;
            this.owner.pads[j].readBuffer[address] &= (byte)~data;
            this.owner.pads[j].readBuffer[address] |= (byte)(this.owner.lineValues[j] & data);
        }
    }

}
