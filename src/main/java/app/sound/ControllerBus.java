/*
 * Switches four pads between a read accessor and a write accessor from a single control byte. It
 * also keeps the per-line enable flags and values that ChannelOutput and the port handlers read.
 */
package app.sound;

public final class ControllerBus {

    final PortBufferWriter portA;
    final FifoWritePort portB;
    private final ChannelOutput writeHandler;
    private final PlaneMemory readHandler;
    private boolean strobe;
    int index;

    final boolean[] enabledLines;
    final byte[] lineValues;
    boolean active;
    final PlaneBuffer[] pads;

    public ControllerBus(PlaneBuffer[] pads) {
        this.enabledLines = new boolean[4];
        this.lineValues = new byte[4];
        this.active = false;
        this.strobe = false;
        this.index = 0;
        this.pads = pads;
        this.portA = new PortBufferWriter(this);
        this.portB = new FifoWritePort(this);
        this.writeHandler = new ChannelOutput(this);
        this.readHandler = new PlaneMemory(this);
    }

    /**
     * Bit 7 enables the bus, bit 6 picks the write accessor over the read one, and bits 0 to 3
     * each enable one pad when clear. Example: 0xC5 gives pads 1 and 3 the write accessor and
     * resets pads 0 and 2; with bit 7 clear, all four pads are reset.
     */
    public final void write(byte data) {
        int i;
        this.active = (data & 128) != 0;
        this.strobe = (data & 64) != 0;
        this.index = 0;
        if (this.active) {
            for (i = 0; i < 4; ++i) {
                if ((data & 1) == 0) {
                    this.enabledLines[i] = true;
                    if (this.strobe) {
                        this.pads[i].setAccessor(this.writeHandler);
                    } else {
                        this.pads[i].setAccessor(this.readHandler);
                    }
                } else {
                    this.enabledLines[i] = false;
                    this.pads[i].resetAccessor();
                }
                // The shift moves the next pad's bit into bit 0.
                data = (byte)(data >> 1);
            }
        } else {
            for (i = 0; i < 4; ++i) {
                this.enabledLines[i] = false;
                this.pads[i].resetAccessor();
            }
        }
    }

}
