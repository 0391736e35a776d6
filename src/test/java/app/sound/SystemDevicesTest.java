/*
 * Drives the master and slave interrupt controllers and the system ports of a DeviceRig through
 * port writes and reads. The vectors acknowledged here are 0x08 plus the master input and 0x10
 * plus the slave input, and ack gives -1 when nothing can be delivered.
 */
package app.sound;

import static org.junit.Assert.*;

import org.junit.Test;

public class SystemDevicesTest {

    @Test public void interruptControllerDeliversByPriorityHonoursTheMaskAndEndsTheHighestInService() throws Exception {
        DeviceRig r = new DeviceRig(0);
        r.out(0x02, 0x00);
        r.pic.master.raiseIrq(3);
        r.pic.master.raiseIrq(1);
        // IR1 wins over the earlier IR3: 0x08 + 1 = 0x09.
        assertEquals(0x09, r.ack());
        r.out(0x00, 0x0b);                      // read back the in-service register
        assertEquals(0x02, r.in(0x00));
        r.out(0x00, 0x0a);                      // and the request register
        assertEquals(0x08, r.in(0x00));
        // Ending IR1 lets the still requested IR3 through as 0x0b.
        r.out(0x00, 0x20);
        assertEquals(0x0b, r.ack());

        r.pic.master.raiseIrq(1);              // nested in IR3's service
        assertEquals(0x09, r.ack());
        r.out(0x00, 0x0b);
        // IR1 and IR3 are both in service (0x0a); the in-service register stays selected across
        // each 0x20, which ends IR1 first.
        assertEquals(0x0a, r.in(0x00));
        r.out(0x00, 0x20);
        assertEquals(0x08, r.in(0x00));
        r.out(0x00, 0x20);
        assertEquals(0x00, r.in(0x00));

        // Mask bit 3 holds IR3 back until cleared.
        r.out(0x02, 0x08);
        assertEquals(0x08, r.in(0x02));
        r.pic.master.raiseIrq(3);
        assertEquals(-1, r.ack());
        r.out(0x02, 0x00);
        assertEquals(0x0b, r.ack());
    }

    @Test public void slaveRequestsCascadeThroughMasterIr7() throws Exception {
        DeviceRig r = new DeviceRig(0);
        r.pic.slave.raiseIrq(4);
        // 0x10 + 4 = 0x14, with master IR7 (0x80) and slave IR4 (0x10) in service.
        assertEquals(0x14, r.ack());
        r.out(0x00, 0x0b);
        assertEquals(0x80, r.in(0x00));
        r.out(0x08, 0x0b);
        assertEquals(0x10, r.in(0x08));
        r.out(0x0a, 0x10);                      // masked on the slave
        r.out(0x08, 0x20);
        r.out(0x00, 0x20);
        r.pic.slave.raiseIrq(4);
        assertEquals(-1, r.ack());
    }

    @Test public void switchesAndVsync() throws Exception {
        DeviceRig r = new DeviceRig(0);
        assertEquals(0x7f, r.in(0x841e));       // DIP switch bank 0, then bank 1
        r.out(0x8f1f, 0xc0);
        assertEquals(0x8f, r.in(0x841e));
        r.out(0x8f1f, 0x80);
        assertEquals(0x7f, r.in(0x841e));

        r.map.writeByte(0xa3fe2L, (byte) 0x12); // memory switch 1 is protected until 0x68 <- 0x0d
        assertEquals((byte) 0x89, r.map.readByte(0xa3fe2L));
        r.out(0x68, 0x0d);
        r.map.writeByte(0xa3fe2L, (byte) 0x12);
        assertEquals(0x12, r.map.readByte(0xa3fe2L));

        r.out(0x02, 0xfb);
        assertEquals(0, r.in(0x60) & 0x20);
        r.slice(DeviceRig.CLOCK / 60);          // a frame without 0x64 written: vsync bit, no IRQ2
        assertEquals(0x20, r.in(0x60) & 0x20);
        assertEquals(-1, r.ack());
        r.out(0x64, 0);
        r.slice(DeviceRig.CLOCK / 60);
        // 0x08 + 2 = 0x0a: IR2, the only input that 0xfb left unmasked.
        assertEquals(0x0a, r.ack());
    }
}
