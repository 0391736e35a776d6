package app.memory.synth;

import static org.junit.Assert.*;

import java.util.Arrays;
import org.junit.Test;

public class SynthClockTest {

    /** A reset chip with channel 1's four operators at full level, immediate attack and fast release, near 440 Hz. */
    private static SynthClock channel(int algorithm, int attackRate, int pan) {
        SynthClock c = new SynthClock();
        assertTrue(c.isReady());
        for (int op = 0; op < 16; op += 4) {
            c.writeRegister(0x30 + op, 0x01);       // multiple 1
            c.writeRegister(0x40 + op, 0x00);       // total level 0
            c.writeRegister(0x50 + op, attackRate);
            c.writeRegister(0x80 + op, 0x0F);       // sustain level 0, release 15
        }
        c.writeRegister(0xB0, algorithm);
        c.writeRegister(0xB4, pan);
        c.writeRegister(0xA4, 0x24);                // block 4, number 0x40F = 1039
        c.writeRegister(0xA0, 0x0F);
        return c;
    }

    private static int[] render(SynthClock c, int frames) {
        int[] buf = new int[frames * 2];
        c.render(buf, frames);
        return buf;
    }

    private static int peak(int[] buf, int from, int to, int side) {
        int p = 0;
        for (int i = from * 2 + side; i < to * 2; i += 2) p = Math.max(p, Math.abs(buf[i]));
        return p;
    }

    @Test public void theTonePartSoundsThroughItsRegisters() {
        SynthClock c = new SynthClock();
        assertTrue(c.isReady());
        c.writeRegister(0, 0x1C);                   // tone A period 0x11C
        c.writeRegister(1, 0x01);
        c.writeRegister(7, 0x3E);                   // tone A on, the rest off
        c.writeRegister(8, 0x0F);
        assertEquals(0x3E, c.readRegister(7));
        assertTrue(peak(render(c, 441), 0, 441, 1) > 4000);
    }

    /** Frames from a fresh key-on of the operators in keys (bits 4-7) of channel 1. */
    private static int[] played(int algorithm, int pan, int keys, int frames) {
        SynthClock c = channel(algorithm, 0x1F, pan);
        c.writeRegister(0x28, keys);
        return render(c, frames);
    }

    @Test public void algorithmsPickTheCarriersAndRouteModulatorsIntoThem() {
        int[] carriers = {8, 8, 8, 8, 10, 14, 14, 15};
        for (int alg = 0; alg < 8; alg++) {
            for (int op = 0; op < 4; op++) {
                boolean heard = peak(played(alg, 0xC0, 0x10 << op, 100), 0, 100, 0) > 0;
                assertEquals("algorithm " + alg + " operator " + (op + 1), (carriers[alg] >> op & 1) != 0, heard);
            }
        }
        // Operator 1 reaches operator 4 in algorithm 2, not in algorithm 0 (where 2 and 3 are silent).
        assertArrayEquals(played(0, 0xC0, 0x80, 100), played(0, 0xC0, 0x90, 100));
        assertFalse(Arrays.equals(played(2, 0xC0, 0x80, 100), played(2, 0xC0, 0x90, 100)));
        // Pan bit 7 is the left output alone.
        int[] left = played(7, 0x80, 0xF0, 100);
        assertTrue(peak(left, 0, 100, 0) > 0);
        assertEquals(0, peak(left, 0, 100, 1));
    }

    @Test public void envelopeRisesDecaysToTheSustainLevelAndReleasesToSilence() {
        SynthClock c = channel(7, 0x14, 0xC0);      // attack rate 20
        for (int op = 0; op < 16; op += 4) {
            c.writeRegister(0x60 + op, 0x14);       // decay rate 20
            c.writeRegister(0x80 + op, 0x4F);       // sustain level 4 (12 dB), release 15
        }
        c.writeRegister(0x28, 0x10);                // operator 1 alone
        int[] buf = render(c, 8000);
        int start = peak(buf, 0, 50, 0), top = peak(buf, 0, 8000, 0), end = peak(buf, 7800, 8000, 0);
        assertTrue(start < top / 4);
        assertTrue(top > 7000);
        assertTrue(end > 1800 && end < 2300);       // 8191 at -12 dB is 2056
        c.writeRegister(0x28, 0x00);
        buf = render(c, 1000);
        assertEquals(0, peak(buf, 900, 1000, 0));
        c.writeRegister(0x28, 0x10);                // a new key-on starts the attack again
        assertTrue(peak(render(c, 8000), 0, 8000, 0) > 7000);

        c = channel(7, 0x1F, 0xF0);                 // amplitude depth 3 (11.8 dB)
        c.writeRegister(0x60, 0x80);                // operator 1 takes it
        c.writeRegister(0x22, 0x0F);                // LFO on at its fastest (72 Hz)
        c.writeRegister(0x28, 0x10);
        buf = render(c, 1000);
        int low = 8191, high = 0;
        for (int w = 0; w < 1000; w += 100) {
            low = Math.min(low, peak(buf, w, w + 100, 0));
            high = Math.max(high, peak(buf, w, w + 100, 0));
        }
        assertTrue(high > 2 * low);
    }

    @Test public void timersReloadFlagOnlyWhenEnabledAndResetTheirFlags() {
        SynthClock c = new SynthClock();
        assertTrue(c.isReady());
        c.writeRegister(0x24, 0xFA);                // timer A 1000: 24 units, 432.7 us
        c.writeRegister(0x25, 0x00);
        c.writeRegister(0x27, 0x01);                // running, flag not enabled
        assertFalse(c.step(432));
        assertTrue(c.step(1));
        assertEquals(0, c.getState());
        c.writeRegister(0x27, 0x05);                // the count keeps running: bit 0 is unchanged
        assertFalse(c.step(432));                   // reloaded with the same period
        assertTrue(c.step(1));
        assertEquals(1, c.getState());
        c.writeRegister(0x27, 0x15);                // reset flag A
        assertEquals(0, c.getState());

        c.writeRegister(0x26, 0xFF);                // timer B 255: 1 unit of 288.5 us
        c.writeRegister(0x27, 0x0A);                // A stopped, B running and flagged
        assertFalse(c.step(288));
        assertTrue(c.step(1));
        assertEquals(2, c.getState());
        c.writeRegister(0x27, 0x2A);                // reset flag B
        assertEquals(0, c.getState());
        c.writeRegister(0x27, 0x00);                // both stopped
        assertFalse(c.step(100000));
        assertEquals(0, c.getState());
    }
}
