/*
 * Counter fields for one channel; SoundChip.init seeds them and tick counts channel 0 down.
 */
package app.sound;

final class Channel {
    int period, countdown, phase;
    int wrapValue, frequencyLatch, carry;
    boolean gated;
    public boolean enabled;
    private SoundChip owner;

    Channel(SoundChip owner) {
        this.owner = owner;
    }
}
