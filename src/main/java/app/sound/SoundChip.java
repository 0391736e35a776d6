/*
 * Three-channel timer device: attach maps four port writers, and tick counts down only channel 0.
 * init sets channel 0's period to clock/100 (a clock of 2000000 gives 20000), parks channels 1 and
 * 2 at 0xffff, disables all three and clears elapsed. tick then adds the cycles and returns true
 * when an enabled channel 0 runs below zero.
 */
package app.sound;

import app.memory.MemoryBus;
import app.memory.MemoryMap;
import app.memory.PortHandler;

public final class SoundChip implements PortHandler {
    final Channel[] channels;
    private int clockRate, elapsed;
    private ChannelConfigWriter noiseChannel;
    private ChannelWriter tone0, tone1, tone2;
    private boolean resetFlag;

    public SoundChip() {
        channels = new Channel[3];
        channels[0] = new Channel(this);
        channels[1] = new Channel(this);
        channels[2] = new Channel(this);
        noiseChannel = new ChannelConfigWriter(this);
        tone0 = new ChannelWriter(this, 0);
        tone1 = new ChannelWriter(this, 1);
        tone2 = new ChannelWriter(this, 2);
    }

    @Override
    public final boolean init(int clock) {
        clockRate = clock;

        channels[0].period = clock / 100;
        channels[0].gated = false;
        channels[0].phase = 0;
        channels[0].countdown = channels[0].period;
        channels[0].enabled = false;

        channels[1].period = 0xffff;
        channels[1].gated = false;
        channels[1].phase = 0;
        channels[1].countdown = channels[1].period;
        channels[1].enabled = false;

        channels[2].period = 0xffff;
        channels[2].gated = false;
        channels[2].phase = 0;
        channels[2].countdown = channels[2].period;
        channels[2].enabled = false;

        elapsed = 0;
        resetFlag = false;
        return true;
    }

    @Override
    public final boolean attach(MemoryBus bus, MemoryMap map) {
        // Each writer answers at a low port and again at a high one, so tone0 sits at both 0x71
        // and 0x3fd9.
        bus.mapPort(0x71, tone0);
        bus.mapPort(0x73, tone1);
        bus.mapPort(0x75, tone2);
        bus.mapPort(0x77, noiseChannel);

        bus.mapPort(0x3fd9, tone0);
        bus.mapPort(0x3fdb, tone1);
        bus.mapPort(0x3fdd, tone2);
        bus.mapPort(0x3fdf, noiseChannel);

        return true;
    }

    public final boolean tick(int cycles) {
        elapsed += cycles;

        if (channels[0].enabled) {
            channels[0].countdown -= cycles;
            if (channels[0].countdown < 0) {
                // Reloading adds wrapValue rather than resetting, which keeps the overshoot:
                // countdown 100 less 130 cycles gives -30, then 470 with wrapValue 500.
                channels[0].countdown += channels[0].wrapValue;

                // If wrapValue cannot cover the overshoot, the countdown is clamped to 1.
                if (channels[0].countdown < 0) {
                    channels[0].countdown = 1;
                }

                return true;
            }
        }

        return false;
    }
}
