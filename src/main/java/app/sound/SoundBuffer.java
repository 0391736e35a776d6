/*
 * Holds PCM state for SoundCore: a 32768-byte data ring whose positions are masked with 32767, and
 * left and right sample rings of 65536 entries masked with 65535. SoundCore reads and updates
 * these fields directly.
 */
package app.sound;

final class SoundBuffer {

    private SoundCore owner;

    final byte[] data;
    final int[] leftSamples;
    final int[] rightSamples;

    byte control;
    boolean enabled;
    boolean muted;
    int readPos;
    int writePos;
    int limit;
    int flags;
    int leftWrite;
    int rightWrite;
    int leftRead;
    int rightRead;
    int offset;

    SoundBuffer(SoundCore owner) {
        super();
        this.owner = owner;
        this.data = new byte[32768];
        this.leftSamples = new int[65536];
        this.rightSamples = new int[65536];
    }

}
