package app.sound;

import app.memory.TransferSource;

/**
 * Picks the next request from master, descending into slave for slots that master marks in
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
     * chosen request moves from requests to inService on each channel involved.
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
            // Skips master slots that have no request or are masked.
            if ((this.owner.master.requests & (mask = 1 << (slot = this.owner.master.slotOf(i))) & ~this.owner.master.masked) == 0)
                continue;
            if ((this.owner.master.fifo[2] & mask) != 0) {
                for (j = 0; j < 8; ++j) {
                    byte slotIndex = this.owner.slave.slotOf(j);
                    int bitMask = 1 << slotIndex;
                    if ((this.owner.slave.requests & bitMask & ~this.owner.slave.masked) == 0 || (this.owner.slave.inService & bitMask) != 0)
                        continue;
                    this.owner.master.inService |= mask;
                    this.owner.master.requests &= (byte)(-1 ^ mask);
                    this.owner.slave.inService |= bitMask;
                    this.owner.slave.requests &= (byte)(-1 ^ bitMask);
                    this.owner.slave.onCommit();
                    this.pending = false;
                    return this.owner.slave.fifo[1] + slotIndex;
                }
                // No eligible slave request, so the search moves on to the next master slot.
                continue;
            }
            // A slot already in service is not taken again.
            if ((this.owner.master.inService & mask) != 0) continue;
            this.owner.master.inService |= mask;
            ToneChannelB master = this.owner.master;
            master.requests = (byte)(~mask & master.requests);
            this.owner.master.onCommit();
            this.pending = false;
            return this.owner.master.fifo[1] + slot;
        }
        this.pending = false;
        return -1;
    }

}
