/*
 * Master side of a two-level request controller: raiseIrq records a request and onCommit
 * recomputes the arbiter's pending flag. reset leaves only slots 1 and 7 unmasked and marks slot 7
 * in fifo[2] as the link to the slave.
 */
package app.sound;

public final class ToneChannelB extends FifoDevice {

    private SoundChip2 owner3;

    public ToneChannelB(SoundChip2 chip) {
        super(chip);
        this.owner3 = chip;
    }

    @Override
    public final void reset() {
        super.reset();
        this.fifo[0] = 17;
        this.fifo[1] = 8;
        this.fifo[2] = -128;
        this.fifo[3] = 29;
        this.masked = 125;
        this.inService = 0;
        this.requests = 0;
    }

    @Override
    final void onCommit() {
        if ((~(this.masked | this.inService) & this.requests) != 0) {
            this.owner3.arbiter.pending = true;
        } else {
            // An unmasked request on a slot marked in fifo[2] counts even while that slot is in
            // service, so later slave requests still reach the arbiter.
            this.owner3.arbiter.pending = (~this.masked & this.requests & this.fifo[2]) != 0;
        }
    }

    public final void raiseIrq(int index) {
        this.slots[index]++;
        if (this.slots[index] < 0) {
            this.slots[index] = 0;
        }
        // Slot 0 toggles rather than sets, so two raises in a row clear it.
        if (index == 0) {
            this.requests ^= 1;
        } else {
            this.requests |= 1 << index;
        }
        this.onCommit();
    }

}
