/*
 * Drives SoundCore in sound mode 2 through DeviceRig's ports. FM registers go through address port
 * 188h and data port 18Ah, PCM control and samples through the ports from A460h to A46Ch. Results
 * come from the private mixBuffer, read by reflection, and from slave IR4, acknowledged as vector
 * 14h.
 */
package app.sound;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import org.junit.Test;

public class SoundCoreTest {

    /**
     * The register number must reach 188h before its value goes to 18Ah.
     */
    private static void fm(DeviceRig r, int reg, int value) {
        r.out(0x188, reg);
        r.out(0x18a, value);
    }

    /**
     * Reads SoundCore's private mixBuffer by reflection; its entries alternate between left and
     * right.
     */
    private static int[] mix(DeviceRig r) throws Exception {
        Field f = SoundCore.class.getDeclaredField("mixBuffer");
        f.setAccessible(true);
        return (int[]) f.get(r.sound);
    }

    @Test public void aKeyOnGivesSamplesInTheMixAndATimerRaisesSlaveIr4() throws Exception {
        DeviceRig r = new DeviceRig(2);
        // With IR5 masked, the only vector ack can report comes from the sound board.
        r.out(0x0a, 0x20);                      // the mouse's IR5 masked
        for (int op = 0; op < 16; op += 4) {
            fm(r, 0x30 + op, 0x01);
            fm(r, 0x40 + op, 0x00);
            fm(r, 0x50 + op, 0x1f);
            fm(r, 0x80 + op, 0x0f);
        }
        fm(r, 0xb0, 7);
        fm(r, 0xb4, 0xc0);
        fm(r, 0xa4, 0x24);
        fm(r, 0xa0, 0x0f);
        fm(r, 0x28, 0xf0);
        // 20 ms at 44100 Hz is 882 stereo frames.
        r.slice(DeviceRig.CLOCK / 50);          // 20 ms: 882 frames rendered
        int peak = 0;
        for (int i = 0; i < 2 * 882; i++) peak = Math.max(peak, Math.abs(mix(r)[i]));
        assertTrue(peak > 8000);

        fm(r, 0x24, 0xff);                      // timer A: one unit of 18 us, flagged
        fm(r, 0x25, 0x03);
        fm(r, 0x27, 0x05);
        assertEquals(-1, r.ack());
        // CLOCK / 50000 = 49 ticks, about 20 µs, which is just past the timer's one 18 µs unit.
        r.slice(DeviceRig.CLOCK / 50000);
        assertEquals(1, r.in(0x188) & 3);
        assertEquals(0x14, r.ack());
    }

    @Test public void portsFollowTheBoardsModeAndThePcmFifoMixesSignedWordsAndSignalsItsLimit() throws Exception {
        // In mode 0 port 188h is not answered and reads FFh.
        assertEquals(0xff, new DeviceRig(0).in(0x188));
        DeviceRig r = new DeviceRig(2);
        assertEquals(0x40, r.in(0xa460));
        r.out(0xa460, 1);
        assertEquals(0x41, r.in(0xa460));

        r.out(0xa468, 0x80);                    // play at 44.1 kHz, 16-bit stereo
        r.out(0xa46a, 0x00);
        assertEquals(0, r.in(0xa466) & 0x40);
        // 64 writes of four bytes add up to 256 bytes, enough to set bit 6 of A466h.
        for (int i = 0; i < 64; i++) r.out(0xa46c, 0x00, 0x80, 0xff, 0x80);
        assertEquals(0x40, r.in(0xa466) & 0x40);
        r.slice(DeviceRig.CLOCK / 50);
        assertEquals(80, mix(r)[0]);            // +128 left, -128 right, scaled by 20/32
        assertEquals(-79, mix(r)[1]);

        r.out(0x0a, 0x20);
        r.out(0xa468, 0x08);                    // emptied, then stopped with the limit interrupt
        r.out(0xa468, 0x20);
        r.out(0xa46a, 0x80);                    // limit 0x80 << 7 bytes
        r.out(0xa46c, 0, 0, 0, 0);
        // One tick is enough to reach the limit: A468h reads 30h and slave IR4 gives vector 14h.
        r.slice(1);
        assertEquals(0x30, r.in(0xa468));
        assertEquals(0x14, r.ack());
    }

    @Test public void thePcmStreamKeepsItsPlaceWhenTheSampleRingsWriteEndWrapsFirst() throws Exception {
        DeviceRig r = new DeviceRig(2);
        r.out(0xa468, 0x08);                    // emptied, then play at 44.1 kHz, 16-bit stereo
        r.out(0xa468, 0x80);
        // Each four-byte write is one 16-bit stereo frame, 4092 in all.
        for (int i = 0; i < 4092; i++) r.out(0xa46c, 0x00, 0x80, 0x00, 0x00);
        r.slice(114021);                        // 2046 frames: the write end wraps to 0, the read end at 65472
        r.slice(24580);
        assertEquals(80, mix(r)[0]);            // frame 2046 still plays source sample 2044
    }
}
