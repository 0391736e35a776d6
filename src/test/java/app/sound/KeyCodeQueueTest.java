/*
 * Drives KeyCodeQueue through DeviceRig: host key events become scan codes, and a pending code
 * raises master IR1, acknowledged as vector 09h. Port 41h shows the code at the head of the queue,
 * and bit 1 of port 43h flags it.
 */
package app.sound;

import static org.junit.Assert.*;

import org.junit.Test;

public class KeyCodeQueueTest {

    @Test public void aKeyPressedAndReleasedBeforeIrq1IsServicedShowsItsMakeThenItsBreakCodeAtPort41() throws Exception {
        DeviceRig r = new DeviceRig(0);
        assertEquals(0xff, r.in(0x41));
        r.rtc.putKey('A', true);
        r.rtc.putKey('A', false);
        r.slice(1);
        assertEquals(0x09, r.ack());
        assertEquals(0x02, r.in(0x43) & 0x02);
        // Reading port 41h clears the flag but keeps the code; readKey removes it and brings up
        // the break code 9Dh, which sets the flag again.
        assertEquals(0x1d, r.in(0x41));
        assertEquals(0x00, r.in(0x43) & 0x02);

        assertEquals(0x1d, r.rtc.readKey());
        assertEquals(0x02, r.in(0x43) & 0x02);
        assertEquals(0x9d, r.in(0x41));
        assertEquals((byte) 0x9d, r.rtc.readKey());
        assertFalse(r.rtc.hasPending());
        assertEquals(-1, r.rtc.readKey());
    }

    @Test public void onlyChangesOfAKeysStateAreQueuedAndAFullRingDropsKeys() throws Exception {
        DeviceRig r = new DeviceRig(0);
        r.rtc.putKey(16, false);                // shift, not down
        assertFalse(r.rtc.hasPending());
        r.rtc.putKey(16, true);
        r.rtc.putKey(16, true);                 // a repeat
        assertEquals(0x70, r.rtc.readKey());
        assertFalse(r.rtc.hasPending());

        // The ring holds nine codes, so '0' is dropped, and its later release is not queued
        // because the key was never down.
        for (char c : "1234567890".toCharArray()) r.rtc.putKey(c, true);
        for (int code = 1; code <= 9; code++) assertEquals(code, r.rtc.readKey());
        assertEquals(-1, r.rtc.readKey());      // '0' found the ring full
        r.rtc.putKey('0', false);
        assertFalse(r.rtc.hasPending());
    }
}
