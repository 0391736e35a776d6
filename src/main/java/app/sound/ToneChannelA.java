package app.sound;

public final class ToneChannelA extends FifoDevice {

    private SoundChip2 owner2;

    public ToneChannelA(SoundChip2 chip) {
        super(chip);
        this.owner2 = chip;
    }

    @Override
    public final void reset() {
        // super.reset runs first so it cannot overwrite these values.
        super.reset();
        this.fifo[0] = 17;
        this.fifo[1] = 16;
        this.fifo[2] = 7;
        this.fifo[3] = 9;
        this.masked = 0;
        this.inService = 0;
        this.requests = 0;
    }

    @Override
    final void onCommit() {
        // Any request bit not masked or in service is forwarded to master, with fifo[2]
        // as the index to raise.
        if ((~(this.masked | this.inService) & this.requests) != 0) {
            this.owner2.master.raiseIrq((int) this.fifo[2]);
        }
    }

    public final void raiseIrq(int index) {
        // A count that wraps negative is pinned at 0.
        this.slots[index]++;
        if (this.slots[index] < 0) {
            this.slots[index] = 0;
        }
        this.requests |= 1 << index;
        this.onCommit();
    }

}
