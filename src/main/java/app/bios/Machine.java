/*
 * Builds and runs the emulated machine. The constructor creates the chips, memory regions, port
 * handlers and BIOS parts from the config properties, loads the ROM and RAM images from files,
 * wires everything onto the port bus and memory map, and resets the CPU. init2 must follow it: it
 * sets the start-up registers, the interrupt vectors and the BIOS work area, opens the hard-disk
 * images and initialises the BIOS parts. callBios routes an interrupt and AX to the matching BIOS
 * part, and runForMicros runs the CPU in slices, raises device IRQs and finally renders the
 * screen.
 */
package app.bios;

import emu.cpu.Cpu;
import emu.cpu.CpuException;
import emu.cpu.ExceptionPool;
import emu.cpu.MemoryAccess;
import app.bios.spi.InputHandler;
import app.bios.spi.WordSource;
import app.memory.DiskImage;
import app.memory.DiskImageFile;
import app.memory.MemoryBus;
import app.memory.MemoryMap;
import app.memory.PortHandler;
import app.memory.RamRegion;
import app.memory.RomRegion;
import app.sound.DeviceSetup;
import app.sound.KeyCodeQueue;
import app.sound.MouseDevice;
import app.sound.SoundChip;
import app.sound.SoundChip2;
import app.sound.SoundCore;
import app.sound.VideoChip;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

public final class Machine {
	
	// set when a key is requested but the key buffer is empty
	public boolean halted = false;

    private final InputHandler hostPlatform;
	private final WordSource screen;

	private Properties config;
	private SoundChip2 pic;                // master and slave interrupt controller
	private SoundChip pit;
	public final KeyCodeQueue keyboard;
	public final MouseDevice mouse;
	public final VideoChip video;
	private SoundCore soundBlaster;
	public final DeviceSetup dipSwitches;

	/**
	 * Sixteen slots, of which 0 to 6 are filled. Each non-null slot is first attached to the bus
	 * and memory map, and then initialised with the main clock.
	 */
	private final PortHandler[] devices;

	private final MemoryBus bus;
	private final MemoryMap memBus;
	public final MemoryAccess mmu;
	public final Cpu cpu;

	public final byte[] biosRom;		// BIOS ROM (96KB)
	public final byte[] ram;			// RAM (96KB)
	
	public final DiskImage[] hardDisks;
	
	private final RamRegion conventionalRam;	// RAM (640KB)
	final RomRegion romRegion;			// mapped to ram
	final RomRegion romShadow;				// mapped to ram
	private final RamRegion extendedRam;	// extended memory
	private final RamRegion expansionArea;	// 128KB

	private final RegisterOneReader port31Handler;
	private final StatusBitPort port33Handler;
	final ValuePort port35Handler;

	private final CalendarBios calendarBios;
	private final KeyboardBios keyboardBios;
	private final CrtBios crtBios;
	private final FloppyBios diskBios;
	private final GraphicBios graphicBios;
	private final ExtendedMemoryBios extendedMemoryBios;
	private final PrinterBios printerBios;

	/**
	 * Main clock in Hz from the mclock property. init2 accepts only 1996800 or 2457600 and throws
	 * for any other value.
	 */
	private final int mainClockHz;
	/**
	 * Number of CPU cycles per main-clock tick; runForMicros divides the cycles it runs by this
	 * value.
	 */
	private final int cpuRatio;

	public Machine(final WordSource words, final InputHandler host, final Properties config) {
		this.hostPlatform = host;
		this.screen = words;
		this.config = config;
		this.pic = new SoundChip2();
		this.pit = new SoundChip();
		this.keyboard = new KeyCodeQueue();
		this.mouse = new MouseDevice();
		this.video = new VideoChip(this.config.getProperty("font"));
		// The sound, extmem, mclock and cpuratio properties are parsed with Integer.parseInt, so a
		// missing or non-numeric value makes the constructor throw NumberFormatException.
		this.soundBlaster = new SoundCore(this.hostPlatform, Integer.parseInt(this.config.getProperty("sound")));
		this.dipSwitches = new DeviceSetup();

		this.devices = new PortHandler[16];

		this.bus = new MemoryBus();
		this.memBus = new MemoryMap();

		this.mmu = new MemoryAccess(this.memBus);
		this.cpu = new Cpu(this.mmu, this.bus, this.pic.arbiter);

		this.biosRom = new byte[0x18000];
		this.ram = new byte[0x18000];
		
		this.hardDisks = new DiskImage[4];

		this.conventionalRam = new RamRegion(0x00000L, 0xa0000);
		// Both ROM regions are built on the same ram array, one at 0xe8000 and one at 0xfffe8000.
		this.romRegion = new RomRegion(0xe8000L, this.ram);
		this.romShadow = new RomRegion(0xfffe8000L, this.ram);
		final int extmem = Integer.parseInt(this.config.getProperty("extmem"));
		// extmem is in megabytes, so 4 gives 4 << 20 = 0x400000 bytes starting at 0x100000.
		this.extendedRam = new RamRegion(0x100000L, extmem << 20);
		this.expansionArea = new RamRegion(0xc0000L, 0x20000);

		this.port31Handler = new RegisterOneReader(this);
		this.port33Handler = new StatusBitPort(this);
		this.port35Handler = new ValuePort(this);

		this.calendarBios = new CalendarBios(this);
		this.keyboardBios = new KeyboardBios(this);
		this.crtBios = new CrtBios(this);
		this.diskBios = new FloppyBios(this);
		this.graphicBios = new GraphicBios(this);
		this.extendedMemoryBios = new ExtendedMemoryBios(this);
		this.printerBios = new PrinterBios(this);

		this.mainClockHz = Integer.parseInt(this.config.getProperty("mclock"));
		this.cpuRatio = Integer.parseInt(this.config.getProperty("cpuratio"));

		{
			// init memory
			FileInputStream inIntegTestImage;
			FileInputStream inBios;

			try {
				// The itf image is copied into ram from offset 0x10000 and the bios image into
				// biosRom from offset 0. Both loads share one try block, so a failure on itf is
				// only logged and also skips the bios load, leaving zeros in its place.
				inIntegTestImage = new FileInputStream(this.config.getProperty("itf"));
				int offset = 0;
				while (inIntegTestImage.available() > 0) {
					final int i = inIntegTestImage.read();
					if (i == -1)
						break;
					this.ram[0x10000 + offset++] = (byte)i;
				}
				inIntegTestImage.close();

				inBios = new FileInputStream(this.config.getProperty("bios"));
				offset = 0;
				while (inBios.available() > 0) {
					final int i = inBios.read();
					if (i == -1)
						break;
					this.biosRom[offset++] = (byte)i;
				}
				inBios.close();
			} catch (FileNotFoundException ex) {
				System.err.println(ex);
			} catch (IOException ex) {
				System.err.println(ex);
			}
		}

		try {
			FileInputStream inPatch = new FileInputStream(this.config.getProperty("patch"));
			int offset = 0;
			while (inPatch.available() > 0) {
				final int i = inPatch.read();
				if (i == -1) {
					break;
				}
				// The patch is copied over biosRom from 0x15900. It runs after the bios load, so
				// its bytes replace the ones there.
				this.biosRom[0x15900 + offset++] = (byte)i;
			}
			inPatch.close();
		} catch (FileNotFoundException ex) {
			System.err.println(ex);
		} catch (IOException ex) {
			System.err.println(ex);
		}

		try {
			FileInputStream inSound = new FileInputStream(this.config.getProperty("soundbios"));
			int offset = 0;
			while (inSound.available() > 0) {
				final int i = inSound.read();
				if (i == -1)
					break;
				// The sound BIOS is copied to offset 0xc000 of the expansion area, which is linear
				// 0xcc000.
				this.expansionArea.bytes[0xc000 + offset++] = (byte)i;
			}
			inSound.close();
		} catch (FileNotFoundException ex) {
			System.err.println(ex);
		} catch (IOException ex) {
			System.err.println(ex);
		}

		// init i/o devices
		this.devices[0] = this.pic;
		this.devices[1] = this.pit;
		this.devices[2] = this.keyboard;
		this.devices[3] = this.mouse;
		this.devices[4] = this.video;
		this.devices[5] = this.soundBlaster;
		this.devices[6] = this.dipSwitches;

		// set io port handlers
		this.bus.mapPort(0x31, this.port31Handler);
		this.bus.mapPort(0x33, this.port33Handler);
		this.bus.mapPort(0x35, this.port35Handler);
		this.bus.mapPort(0x37, new SystemPortCtrl(this));
		this.bus.mapPort(0x42, new FixedValuePort(this));
		this.bus.mapPort(0x5f, new InterruptRaiser(this));
		this.bus.mapPort(0xf2, new Port92Ctrl(this));
		this.bus.mapPort(0xf6, new A20LineCtrl(this));
		this.bus.mapPort(0x0439, new DmaAccessCtrl(this));
		this.bus.mapPort(0x043d, new BankChangeHandler(this));

		// mem mapper
		this.memBus.mapRegion(this.conventionalRam);
		this.memBus.mapRegion(this.romRegion);
		this.memBus.mapRegion(this.romShadow);
		this.memBus.mapRegion(this.extendedRam);
		this.memBus.mapRegion(this.expansionArea);
		
		// A failed attach is only logged, and the remaining devices are still attached.
		for (int index = 0; index < this.devices.length; ++index) {
			if (this.devices[index] != null) {
				if (this.devices[index].attach(this.bus, this.memBus) == false) {
					System.err.println(String.format("dev[%d].connect() failed.", index));
				}
			}
		}

		// escape opcode handlers
		this.cpu.extensionHandler = new J98ExtensionHandler(this);
		this.cpu.escapeD8 = new EscapeHandler(this);
		this.cpu.escapeD9 = new EscapeHandler(this);
		this.cpu.escapeDA = new EscapeHandler(this);
		this.cpu.escapeDB = new EscapeHandler(this);
		this.cpu.escapeDC = new EscapeHandler(this);
		this.cpu.escapeDD = new EscapeHandler(this);
		this.cpu.escapeDE = new EscapeHandler(this);
		this.cpu.escapeDF = new EscapeHandler(this);

		// and, init devices
		for (int index = 0; index < this.devices.length; ++index) {
			// The first device whose init fails ends the constructor at once, so cpu.reset() does
			// not run.
			if (this.devices[index] != null && this.devices[index].init(this.mainClockHz) == false) {
				System.err.println(String.format("dev[%d].init() failed.", index));
				return;
			}
		}
		this.cpu.reset();
	}

    public final void init2() {
        try {
            // init cpu defaults
            this.cpu.loadCs((short) 0x1fc0, null);
            this.cpu.eip = 0x00000000;

            this.cpu.setDs((short) 0x0030);
            this.cpu.setEs((short) 0x0000);
            this.cpu.setSs((short) 0x0000);
            this.cpu.setFs((short) 0x0000);
            this.cpu.setGs((short) 0x0000);

            this.cpu.regs[0].set(0x0000);
            this.cpu.regs[1].set(0x0000);
            this.cpu.regs[2].set(0x0420);
            this.cpu.regs[3].set(0x0000);
            this.cpu.regs[4].set(0x00fe);
            this.cpu.regs[5].set(0x0000);
            this.cpu.regs[6].set(0x0000);
            this.cpu.regs[7].set(0x0000);

            // init main memory (interrupt vectors)
            for (int i = 0; i < 32; i++) {
                // Vectors 0 to 31 point into segment 0xfd80 at offset 0x100 + 32*n. For example,
                // vector 2 at linear 8 holds 0xfd800140.
                this.cpu.writeDword((long) (i << 2), 0xfd800100 + (i << 5));
            }
            // Vector 0x1e (0x78/4) points at 0xe800:0000, i.e. linear 0xe8000, the base of
            // romRegion.
            this.cpu.writeDword(0x0078L, 0xe8000000);
            // Linear 0x280 is vector 0xa0 (0x280 / 4), set here to fd80:0500.
            this.cpu.writeDword(0x0280L, 0xfd800500);
            // extmem in megabytes times 8 gives the size in 128 KB units, so 4 MB stores 32.
            // Byte.parseByte limits extmem to 127, and the product is cut to one byte.
            this.cpu.writeByte(0x0401L, (byte)(Byte.parseByte(this.config.getProperty("extmem")) * 8)); // extended memory size

            // Stores the high byte of regs[4] (0x00) and the low byte of regs[2] (0x20); the high
            // byte of regs[2] (0x04) goes to 0x486.
            this.cpu.writeByte(0x0404L, this.cpu.regs[4].getHigh());
            this.cpu.writeByte(0x0406L, this.cpu.regs[2].getLowByte());

            this.cpu.writeByte(0x0480L, (byte)0x03);
            this.cpu.writeByte(0x0484L, (byte)0x1e);
            this.cpu.writeByte(0x0486L, this.cpu.regs[2].getHigh());
            this.cpu.writeByte(0x0500L, (byte)0x07);
            // Byte 0x501 depends on the clock: 0x24 for 1996800 Hz and 0xa4 for 2457600 Hz. Any
            // other clock throws, and the catch below then prints "Init Error" and skips the rest
            // of init2.
            switch (this.mainClockHz) {
            case 1996800:
                this.cpu.writeByte(0x0501L, (byte)0x24);
                break;

            case 2457600:
                this.cpu.writeByte(0x0501L, (byte)-92);
                break;

            default:
                throw ExceptionPool.obtain(-1, 0);
            }
            this.cpu.writeByte(0x045bL, (byte)0x84);
            this.cpu.writeByte(0x045cL, (byte)0x40);

            // open default hdimages
            this.hardDisks[0] = new DiskImageFile();
            // An image that fails to open leaves its slot null.
            if (this.hardDisks[0].open(this.config.getProperty("hdd0"), "rw") == false) {
                this.hardDisks[0] = null;
            }
            this.hardDisks[1] = new DiskImageFile();
            if (this.hardDisks[1].open(this.config.getProperty("hdd1"), "rw") == false) {
                this.hardDisks[1] = null;
            }
            this.cpu.writePort(0x043d, (byte) 0x12);

            // init chips
            this.pic.init(this.mainClockHz);

            // init bios
            this.keyboardBios.reset();
            this.crtBios.initCursorState();
            this.diskBios.initHardDisks();
            this.graphicBios.initGraphicState();

        } catch (CpuException ex) {
        	ex.printStackTrace();
            System.out.println("Init Error");
        }
    }

    /**
     * Runs the BIOS part for interrupt intNo with AX taken from regs[0]. Every case that breaks
     * out of the switch, including unhandled numbers, then writes the current flags through
     * writeStackFrame at regs[4]+4. Interrupts 0x08 and 0x09 return before that write, and 0x0d
     * always throws.
     */
    public final void callBios(final int intNo) throws CpuException {
        final int ax = this.cpu.regs[0].get() & 0xffff;

        switch (intNo) {
        case 0x08:
            this.calendarBios.decrementCounter();
            return;

        case 0x09:
            this.keyboardBios.onKeyInterrupt();
            return;

        case 0x0d:
            throw ExceptionPool.obtain(-1, 0);

        case 0x18:
            // AX below 0x0a00 goes to keyboard, 0x0a00 to 0x3fff to video, 0x4000 to 0x4fff to
            // graphicBios, and higher values to nothing.
            if (ax < 0x0a00) {
                this.keyboardBios.handleInt18h(ax);
            } else if (ax < 0x4000) {
                this.crtBios.handleInt18h(ax);
            } else if (ax < 0x5000) {
                this.graphicBios.handleInt18h(ax);
            }
            break;

        case 0x1a:
            // Only AX from 0x1000 to 0x7fff reaches the printer BIOS; other values are ignored.
            if (ax >= 0x1000 && ax < 0x8000) {
                this.printerBios.handleInt1Ah(ax);
            }
            break;

        case 0x1b:
            this.diskBios.handleInt1Bh(ax);
            break;

        case 0x1c:
            this.calendarBios.handleInt1Ch(ax);
            break;

        case 0x1f:
            this.extendedMemoryBios.handleInt1Fh(ax);
            break;

        default:
            // Unhandled numbers from 0x18 up are logged, and lower ones are ignored.
            if (intNo >= 0x18) {
                System.out.println(String.format("J98BIOS.call(0x%02x, AX=%04x)", intNo, ax));
            }
            break;
        }

        this.cpu.writeStackFrame(2, this.cpu.regs[4].get() + 4, this.cpu.flags.get());
    }

    /**
     * Converts micros into main-clock ticks; for example, 2457600 Hz for 1000 µs gives 2457. Each
     * slice runs 200*cpuRatio CPU cycles and turns the cycles run into ticks for the timed
     * devices. On CPU shutdown it returns false at once without rendering; otherwise it renders
     * one frame and returns true.
     */
    public final boolean runForMicros(long micros) {
        int step = (int)(((long) this.mainClockHz * micros) / 1000000L);

        while (step > 0) {
            // A slice can run past the remaining step, and that overshoot is not carried into the
            // next call.
            final int time = this.cpu.runCycles(200 * this.cpuRatio) / this.cpuRatio;
            
            if (this.cpu.isShutdown()) {
                this.cpu.handleShutdown();
                return false;
            }
            step -= time;
            // IRQ lines: pit to master 0, keyboard to 1, video to 2, soundBlaster to slave 4, mouse
            // to slave 5.
            if (this.pit.tick(time)) {
                this.pic.master.raiseIrq(0);
            }
            // IRQ 1 is raised on every slice for as long as the keyboard has pending input, not
            // once per key.
            if (this.keyboard.hasPending()) {
                this.pic.master.raiseIrq(1);
            }
            if (this.video.tickFrame(time)) {
                this.pic.master.raiseIrq(2);
            }
            if (this.soundBlaster.advance(time)) {
                this.pic.slave.raiseIrq(4);
            }
            if (this.mouse.tick(time)) {
                this.pic.slave.raiseIrq(5);
            }
        }
        
        this.video.renderFrame(this.screen.getWords());

        return true;
    }
}
