/*
 * Emulates a pointing device on five ports. setPosition turns absolute host coordinates into
 * relative motion in deltaX and deltaY, pressButton and releaseButton edit the button bits of the
 * xHandler value, and tick counts cycles to decide when the device signals. init sets period from
 * its argument, so it must run before tick does anything; until then period is 0 and tick never
 * returns true.
 */
package app.sound;

import app.memory.MemoryMap;
import app.memory.PortHandler;
import app.memory.MemoryBus;

public final class MouseDevice implements PortHandler {

    private NibblePort xHandler;
    private LatchRegister yHandler;
    final ShadowLatch statusHandler;
    private final BitSetPort buttonHandler;
    private final SpeedPort wheelHandler;

    int deltaX;
    int deltaY;

    int latchX;
    int latchY;

    private int lastX;
    private int lastY;

    int mode;

    int period;

    private int counter;

    byte speedX;
    byte speedY;
    byte speedZ;

    /**
     * Motion since the previous call is added to the pending delta, which is clamped to a signed
     * byte. Example: lastX 10, x 15 and deltaX 125 give 130, clamped to 127.
     */
    public final void setPosition(int x, int y) {
        this.deltaX -= this.lastX - x;
        this.deltaY -= this.lastY - y;
        if (this.deltaX < -128) {
            this.deltaX = -128;
        } else if (this.deltaX > 127) {
            this.deltaX = 127;
        }
        if (this.deltaY < -128) {
            this.deltaY = -128;
        } else if (this.deltaY > 127) {
            this.deltaY = 127;
        }
        this.lastX = x;
        this.lastY = y;
    }

    /**
     * Buttons 1 to 3 are bits 7, 6 and 5 of the xHandler value, clear while pressed.
     */
    public final void pressButton(int id) {
        switch (id) {
            case 1: {
                this.xHandler.value &= (byte)~128;
                break;
            }
            case 2: {
                this.xHandler.value &= (byte)~64;
                break;
            }
            case 3: {
                this.xHandler.value &= (byte)~32;
                break;
            }
        }
    }

    public final void releaseButton(int id) {
        switch (id) {
            case 1: {
                this.xHandler.value |= (byte)128;
                break;
            }
            case 2: {
                this.xHandler.value |= 64;
                break;
            }
            case 3: {
                this.xHandler.value |= 32;
                break;
            }
        }
    }

    public MouseDevice() {
        super();
        this.period = 0;
        this.xHandler = new NibblePort(this);
        this.yHandler = new LatchRegister(this);
        this.statusHandler = new ShadowLatch(this);
        this.buttonHandler = new BitSetPort(this);
        this.wheelHandler = new SpeedPort(this);
    }

    @Override
    public final boolean attach(MemoryBus ports, MemoryMap map) {
        ports.mapPort(0x7FD9, this.xHandler);
        ports.mapPort(0x7FDB, this.yHandler);
        ports.mapPort(0x7FDD, this.statusHandler);
        ports.mapPort(0x7FDF, this.buttonHandler);
        ports.mapPort(0xBFDB, this.wheelHandler);
        return true;
    }

    @Override
    public final boolean init(int mode) {
        this.mode = mode;
        this.lastX = 0;
        this.lastY = 0;
        this.deltaX = 0;
        this.deltaY = 0;
        this.latchX = 0;
        this.latchY = 0;
        // -32 is 0xE0, which has bits 7, 6 and 5 set, so all three buttons start released.
        this.xHandler.value = -32;
        this.yHandler.value = 0;
        this.statusHandler.value = 0;
        this.speedX = 15;
        this.speedY = -109;
        this.speedZ = 0;
        // Example: 2400000 gives a period of 20000; any value below 120 gives 0, and tick then
        // never returns true.
        this.period = mode / 120;
        return true;
    }

    /**
     * Returns true at most once per call, when counter passes period and status bit 4 is clear.
     * Only one period is subtracted, so a large cycles value leaves the excess for later calls.
     */
    public final boolean tick(int cycles) {
        this.counter += cycles;
        if (this.period != 0 && this.period < this.counter) {
            this.counter -= this.period;
            return (this.statusHandler.value & 16) == 0;
        }
        return false;
    }

}
