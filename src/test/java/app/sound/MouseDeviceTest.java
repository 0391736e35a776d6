/*
 * Bit 7 at port 7FDDh freezes the movement read from 7FD9h, and setting port C bit 4 through 7FDFh
 * holds back the slave IR5 interrupt, vector 15h.
 */
package app.sound;

import static org.junit.Assert.*;

import org.junit.Test;

public class MouseDeviceTest {

    @Test public void theLatchHoldsAMoveAndPortCBit4StopsTheInterrupt() throws Exception {
        DeviceRig r = new DeviceRig(0);
        r.serial.setPosition(3, 0);
        r.out(0x7fdd, 0x80);
        r.serial.setPosition(10, 0);
        // The latch keeps 3 although the position moved on to 10; once unlatched, the remaining 7
        // is read once.
        assertEquals(0x03, r.in(0x7fd9) & 0x0f);
        r.out(0x7fdd, 0x00);                    // unlatched: each read takes the pending move
        assertEquals(0x07, r.in(0x7fd9) & 0x0f);
        assertEquals(0x00, r.in(0x7fd9) & 0x0f);

        r.out(0x7fdf, 0x09);                    // set port C bit 4
        r.slice(DeviceRig.CLOCK / 120 + 1);
        assertEquals(-1, r.ack());
        r.out(0x7fdf, 0x08);
        r.slice(DeviceRig.CLOCK / 120 + 1);
        assertEquals(0x15, r.ack());
    }
}
