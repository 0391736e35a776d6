/*
 * Reconfigures one channel of the owner chip on each byte write. Bits 7 and 6 pick the channel,
 * bit 0 sets its gate and bits 5 and 4 its phase, and the carry is cleared. In phase 0 the
 * channel's countdown is also latched into frequencyLatch.
 */
package app.sound;

import app.memory.PortDevice;

final class ChannelConfigWriter extends PortDevice {

    private SoundChip owner;

    ChannelConfigWriter(SoundChip owner) {
        super();
        this.owner = owner;
    }

    @Override
    public final void writeByte(int port, byte data) {
        // A byte with both top bits set would select channel 3 and is ignored, so only channels 0
        // to 2 change here.
        if ((data & 192) != 192) {
            int channel = data >> 6 & 3;
            this.owner.channels[channel].gated = (data & 1) != 0;
            this.owner.channels[channel].phase = data >> 4 & 3;
            this.owner.channels[channel].carry = 0;
            // Example: countdown 1234 latches 0x1234 when gated and 1234 when not; digits past the
            // eighth are dropped.
            if (this.owner.channels[channel].phase == 0) {
                // gated channels latch the countdown as packed decimal digits
                this.owner.channels[channel].frequencyLatch = this.owner.channels[channel].gated ?
                        (this.owner.channels[channel].countdown / 1 % 10 * 1 |
                                this.owner.channels[channel].countdown / 10 % 10 * 16 |
                        this.owner.channels[channel].countdown / 100 % 10 * 256 |
                                this.owner.channels[channel].countdown / 1000 % 10 * 4096 |
                        this.owner.channels[channel].countdown / 10000 % 10 * 65536 |
                                this.owner.channels[channel].countdown / 100000 % 10 * 1048576 |
                        this.owner.channels[channel].countdown / 1000000 % 10 * 16777216 |
                                this.owner.channels[channel].countdown / 10000000 % 10 * 268435456) :
                        this.owner.channels[channel].countdown;
            }
        }
    }
}
