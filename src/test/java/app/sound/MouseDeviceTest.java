package app.sound;

import static org.junit.Assert.*;

import org.junit.Test;

public class MouseDeviceTest {

    @Test public void buttonsAndMovementReadBackNibbleByNibbleWithTheMouseInterrupt() throws Exception {
        DeviceRig r = new DeviceRig(0);
        r.serial.pressButton(1);
        r.serial.setPosition(0x25, -3);
        r.out(0x7fdd, 0x80);                    // latch, X low nibble
        assertEquals(0x65, r.in(0x7fd9));       // button 1 down (bit 7 clear), 3 up (bit 5 set)
        r.out(0x7fdd, 0xa0);
        assertEquals(0x62, r.in(0x7fd9));
        r.out(0x7fdd, 0xc0);
        assertEquals(0x6d, r.in(0x7fd9));
        r.out(0x7fdd, 0xe0);
        assertEquals(0x6f, r.in(0x7fd9));
        r.serial.releaseButton(1);
        r.serial.pressButton(3);
        assertEquals(0xcf, r.in(0x7fd9));

        r.slice(DeviceRig.CLOCK / 120 + 1);
        assertEquals(0x15, r.ack());
    }

    @Test public void theLatchHoldsAMoveAndPortCBit4StopsTheInterrupt() throws Exception {
        DeviceRig r = new DeviceRig(0);
        r.serial.setPosition(3, 0);
        r.out(0x7fdd, 0x80);
        r.serial.setPosition(10, 0);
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
