/*
 * Programs one channel's period through a single port: each write loads part of the period
 * according to the channel's phase, then reloads the channel's wrap value and countdown, and reads
 * return the latched count. In phases 0 and 3 the read and write paths share the channel's carry,
 * which selects the low byte (0) or high byte (8), so each read also flips which byte the next
 * write loads.
 */
package app.sound;

import app.memory.PortDevice;

final class ChannelWriter extends PortDevice {
  private SoundChip channels;
  private int channelIndex;

  /**
   * val is the channel number, used as the index into channels.channels on every access.
   */
  public ChannelWriter(final SoundChip channels, final int val) {
    this.channels = channels;
    this.channelIndex = val;
  }

  /**
   * Hands on the count that the latch command took, as the writes take the period: phase 1 the
   * low byte, phase 2 the high byte, phases 0 and 3 low byte then high byte.
   */
  @Override
  public final byte readByte(final int ignored) {
    // Phases 1 and 2 read without touching carry; only the two-byte phases advance it.
    Channel chn = channels.channels[channelIndex];
    switch (chn.phase) {
      case 1:
        return (byte) chn.frequencyLatch;
      case 2:
        return (byte) (chn.frequencyLatch >> 8);
      default:
        int shift = chn.carry;
        chn.carry ^= 8;
        return (byte) (chn.frequencyLatch >> shift);
    }
  }

  @Override
  public final void writeByte(final int ignored, final byte value) {
    switch (channels.channels[channelIndex].phase) {
      case 1:
        // Phase 1 replaces the whole period, clearing the high byte.
        channels.channels[channelIndex].period = (int) (0xFF & value);
        break;
      case 2:
        // Phase 2 clears the low byte: value 0x12 gives period 0x1200.
        channels.channels[channelIndex].period = 0xFF00 & (
            (int) (0xFF & value) << 8);
        break;
      case 0:
      case 3:
        // With carry 0 the low byte is due; the channel stays disabled until the high byte
        // arrives, and the early return skips the reload below.
        if (channels.channels[channelIndex].carry == 0) {
          channels.channels[channelIndex].period = channels.channels[channelIndex].period & 0xff00 | ((value & 0xff) << 0);
          channels.channels[channelIndex].carry = 8;
          channels.channels[channelIndex].enabled = false;
          return;
        } else {
          channels.channels[channelIndex].period = channels.channels[channelIndex].period & 0xff | ((value & 0xff) << 8);
          channels.channels[channelIndex].carry = 0;
        }
      // Phases 0 and 3 fall through to here after the high byte, so the reload below runs.
      default:
    }

    // gated channels hold the period as packed BCD digits
    Channel chn = channels.channels[channelIndex];
    // Example: gated with period 0x1234 gives wrapValue 1234; every write above leaves period
    // within 16 bits, so the four upper digits come out 0.
    chn.wrapValue =
        channels.channels[channelIndex].gated
            ? ((channels.channels[channelIndex].period >> 28) & 0xF) * 10000000
            + ((channels.channels[channelIndex].period >> 24) & 0xF) * 1000000
            + ((channels.channels[channelIndex].period >> 20) & 0xF) * 100000
            + ((channels.channels[channelIndex].period >> 16) & 0xF) * 10000
            + ((channels.channels[channelIndex].period >> 12) & 0xF) * 1000
            + ((channels.channels[channelIndex].period >> 8) & 0xF) * 100
            + ((channels.channels[channelIndex].period >> 4) & 0xF) * 10
            + ((channels.channels[channelIndex].period >> 0) & 0xF) * 1
            : channels.channels[channelIndex].period;
    channels.channels[channelIndex].countdown =
        channels.channels[channelIndex].wrapValue;
    // A write enables only channel 0; other channels keep their enabled flag.
    if (channelIndex == 0) {
      channels.channels[channelIndex].enabled = true;
    }
  }
}
