package app.sound;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import app.memory.MemoryBus;
import app.memory.MemoryMap;
import app.memory.PortHandler;

/**
 * The devices on one port bus and memory map, attached and reset in the order app.bios.Machine
 * uses, with its IRQ lines for each time slice.
 */
final class DeviceRig {
    static final int CLOCK = 2457600;

    final MemoryBus bus = new MemoryBus();
    final MemoryMap map = new MemoryMap();
    final SoundChip2 pic = new SoundChip2();
    final SoundChip pit = new SoundChip();
    final KeyCodeQueue rtc = new KeyCodeQueue();
    final MouseDevice serial = new MouseDevice();
    final VideoChip video;
    final SoundCore sound;
    final DeviceSetup dip = new DeviceSetup();

    /** With an empty character ROM file. */
    DeviceRig(int soundMode) throws IOException {
        this(emptyFile(), soundMode);
    }

    private static String emptyFile() throws IOException {
        File f = File.createTempFile("font", null);
        f.deleteOnExit();
        return f.getPath();
    }

    DeviceRig(String font, int soundMode) {
        video = new VideoChip(font);
        sound = new SoundCore(null, soundMode);
        PortHandler[] devices = {pic, pit, rtc, serial, video, sound, dip};
        for (PortHandler d : devices) assertTrue(d.attach(bus, map));
        for (PortHandler d : devices) assertTrue(d.init(CLOCK));
    }

    /** One slice of Machine.runForMicros after the CPU ran for the given main-clock ticks. */
    void slice(int time) {
        if (pit.tick(time)) pic.master.raiseIrq(0);
        if (rtc.hasPending()) pic.master.raiseIrq(1);
        if (video.tickFrame(time)) pic.master.raiseIrq(2);
        if (sound.advance(time)) pic.slave.raiseIrq(4);
        if (serial.tick(time)) pic.slave.raiseIrq(5);
    }

    int in(int port) {
        return bus.readByte(port) & 0xff;
    }

    void out(int port, int... values) {
        for (int v : values) bus.writeByte(port, (byte) v);
    }

    /** The vector the CPU would take next, or -1. */
    int ack() {
        return pic.arbiter.hasMore() ? pic.arbiter.nextValue() : -1;
    }
}
