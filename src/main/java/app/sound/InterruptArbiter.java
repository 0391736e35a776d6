package app.sound;

import app.memory.TransferSource;

/**
 * Picks the next request from toneOne, descending into toneTwo for slots that toneOne marks in
 * fifo[2].
 */
public final class InterruptArbiter implements TransferSource {

    private SoundChip2 owner;
    boolean pending;

    public InterruptArbiter(SoundChip2 owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final boolean hasMore() {
        return this.pending;
    }

    /**
     * Returns fifo[1] plus the chosen slot, or -1, and pending is false on every return. The
     * chosen request moves from shadow to status on each channel involved.
     */
    @Override
    public final int nextValue() {
        if (!this.pending) {
            return -1;
        }
        for (int i = 0; i < 8; ++i) {
            byte slot;
            int mask;
            int j = 0;
            // Skips toneOne slots that have no request or are masked by lastValue.
            if ((this.owner.toneOne.shadow & (mask = 1 << (slot = this.owner.toneOne.slotOf(i))) & ~this.owner.toneOne.lastValue) == 0)
                continue;
            if ((this.owner.toneOne.fifo[2] & mask) != 0) {
                for (j = 0; j < 8; ++j) {
                    byte slotIndex = this.owner.toneTwo.slotOf(j);
                    int bitMask = 1 << slotIndex;
                    if ((this.owner.toneTwo.shadow & bitMask & ~this.owner.toneTwo.lastValue) == 0 || (this.owner.toneTwo.status & bitMask) != 0)
                        continue;
                    this.owner.toneOne.status |= mask;
                    this.owner.toneOne.shadow &= (byte)(-1 ^ mask);
                    this.owner.toneTwo.status |= bitMask;
                    this.owner.toneTwo.shadow &= (byte)(-1 ^ bitMask);
                    this.owner.toneTwo.onCommit();
                    this.pending = false;
                    return this.owner.toneTwo.fifo[1] + slotIndex;
                }
                // No eligible toneTwo request, so the search moves on to the next toneOne slot.
                continue;
            }
            // A slot already in service is not taken again.
            if ((this.owner.toneOne.status & mask) != 0) continue;
            this.owner.toneOne.status |= mask;
            ToneChannelB tone = this.owner.toneOne;
            tone.shadow = (byte)(~mask & tone.shadow);
            this.owner.toneOne.onCommit();
            this.pending = false;
            return this.owner.toneOne.fifo[1] + slot;
        }
        this.pending = false;
        return -1;
    }

}
