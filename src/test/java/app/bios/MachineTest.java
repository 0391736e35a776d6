/*
 * Boots a complete Machine through MachineRig from a short program placed in the bios image at the
 * INT 1Eh entry. Each test then checks an emulated service by what it leaves behind: INT 60h
 * records read back with rec(k, f), memory and port reads, the pixel frame, or disk image files.
 * Most programs end in a jump to themselves, so the CPU spins in place while run completes its 16
 * ms passes. When the CPU shuts down, run returns false, and the last test uses that to detect
 * traps and modes the emulation refuses.
 */
package app.bios;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Calendar;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MachineTest {
    /**
     * A two-byte jump to itself that parks the CPU after a program's main path, so the results
     * stay put while run finishes its passes.
     */
    private static final String STOP = "ebfe";              // jmp $
    /**
     * CF masks bit 0 of the saved flags word, which is field 4 of a record; the colours are opaque
     * ARGB values as they appear in the pixel array.
     */
    private static final int CF = 1, BLUE = 0xff0000ff, RED = 0xffff0000, WHITE = 0xffffffff;

    /**
     * Each test gets a fresh directory, which receives the bios image and any disk images the
     * rig's settings point at.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The bios holds the prologue followed by the program, and the key=value settings are laid
     * over the rig's defaults.
     */
    private MachineRig rig(String program, String... settings) throws Exception {
        return new MachineRig(tmp.getRoot(), program, settings);
    }

    @Test public void bootSetsVectorsAndDataAreaThenEntersTheBiosOrTheBootSectorOfHdd0() throws Exception {
        MachineRig r = rig("b83412 cd60" + STOP);           // mov ax,1234h; int 60h
        assertTrue(r.run(2));
        // The saved AX shows that the bios handed control to the program at E800:0000.
        assertEquals(0x1234, r.rec(0, 0));
        // Vectors 0 to 1Fh point into segment FD80 at 100h + 20h per vector, so vector 1 is
        // FD80:0120; vector 1Eh is the exception and holds the E800:0000 entry. A dword read gives
        // the offset in its low half and the segment in its high half.
        for (int i = 0; i < 32; i++)
            assertEquals(i == 0x1e ? 0xe8000000 : 0xfd800100 + 0x20 * i, r.dword(4 * i));
        // Address 280h is vector A0h, which is set to FD80:0500.
        assertEquals(0xfd800500, r.dword(0x280));
        // Pairs of address and expected byte in the data area after a boot with no disk attached.
        int[][] bda = {{0x401, 8}, {0x480, 3}, {0x484, 0x1e}, {0x486, 4}, {0x500, 0x87}, {0x501, 0xa4},
                {0x406, 0x20}, {0x45b, 0x84}, {0x45c, 0x40}, {0x55c, 3}, {0x53c, 0x80}};
        for (int[] b : bda) assertEquals(b[1], r.m.cpu.readByte((long) b[0]) & 0xff);

        // Plain layout: a 256-byte header whose first word (1 here) is the cylinder count,
        // followed by 8 heads × 33 sectors = 264 sectors of 256 bytes.
        byte[] disk = new byte[256 + 264 * 256];            // plain layout: one cylinder, sector 0 at 256
        disk[0] = 1;
        byte[] boot = MachineRig.hex("31c08ed8 c70600067856" + STOP);   // mov word [600h],5678h
        System.arraycopy(boot, 0, disk, 256, boot.length);
        // The last two bytes of sector 0 carry 55h AAh, and the boot code copied from offset 256
        // onwards runs instead of the bios program.
        disk[256 + 254] = 0x55;
        disk[256 + 255] = (byte) 0xaa;
        // The bios program only stops, so the word at 600h can only come from the boot sector.
        r = rig(STOP, "hdd0=" + MachineRig.write(tmp.getRoot(), "hdd0", disk));
        assertTrue(r.run(2));
        assertEquals(0x5678, r.word(0x600));
        // With hdd0 attached, byte 584h reads 80h and word 55Ch reads 103h: its low byte is still
        // the 3 seen without a disk, and the byte at 55Dh is now 1.
        assertEquals(0x80, r.m.cpu.readByte(0x584L) & 0xff);
        assertEquals(0x103, r.word(0x55c));
    }

    /**
     * Counts exact colour matches in the w × h rectangle at (x, y) of the 640-pixel-wide frame;
     * the rectangle must lie inside the 640 × 400 array, or the index runs past its end.
     */
    private static int count(int[] pixels, int x, int y, int w, int h, int colour) {
        int n = 0;
        for (int j = y; j < y + h; j++) for (int i = x; i < x + w; i++) if (pixels[640 * j + i] == colour) n++;
        return n;
    }

    @Test public void crtAndGraphicsServicesChangeTheFrame() throws Exception {
        MachineRig r = rig("b8000a cd18 b40c cd18"         // 25 rows, display on
                + "b416 ba20e1 cd18"                        // fill: spaces, white
                + "b414 ba4180 31db b90007 cd18"            // pattern of 'A' (DH 80h) to 0000:0700
                + "b440 cd18 b442 b5c0 cd18"                // graphics on, 640x400
                + "6800a0 07 26c70600004100 26c70602004100 26c606002041"   // 'A' 'A', the first red
                + "6800a8 07 26c606803eff" + STOP);         // blue plane: 8 dots at (0,200)
        assertTrue(r.run(3));
        // Text VRAM holds 2-byte character cells from offset 0 and their attributes 2000h bytes
        // further on. Cell 500 lies in row 6 of 80 columns, so the fill reached it only if it
        // holds a space with a zero high byte and attribute E1h.
        byte[] text = r.m.video.textVram.data;
        assertEquals(0x20, text[2 * 500]);
        assertEquals(0, text[2 * 500 + 1]);
        assertEquals((byte) 0xe1, text[0x2000 + 2 * 500]);
        int[] p = r.pixels;
        // The first cell holds the red 'A' with no white dot, and the second keeps the fill's
        // white colour; requiring more than 10 dots allows for any glyph shape.
        assertTrue(count(p, 0, 0, 8, 16, RED) > 10);
        assertEquals(0, count(p, 0, 0, 8, 16, WHITE));
        assertTrue(count(p, 8, 0, 8, 16, WHITE) > 10);
        // One plane byte with all 8 bits set draws exactly 8 blue dots on row 200, while rows 100
        // to 199 carry neither glyphs nor plane data, so no white or blue may appear there.
        assertEquals(8, count(p, 0, 200, 640, 1, BLUE));
        assertEquals(0, count(p, 0, 100, 640, 100, WHITE) + count(p, 0, 100, 640, 100, BLUE));

        // The pattern copied to 0000:0700 starts with word 0102h, followed by the 16 glyph rows of
        // 'A', taken from the font file at offset 2048 + 16 × 65 = 3088 onwards.
        byte[] font = Files.readAllBytes(new File("stubs/font").toPath());
        assertEquals(0x0102, r.word(0x700));
        for (int i = 0; i < 16; i++) assertEquals(font[2048 + 16 * 'A' + i], r.m.cpu.readByte(0x702L + i));
    }

    @Test public void keysReachTheQueueThroughIrq1AndTheKeyboardServices() throws Exception {
        byte[] bios = MachineRig.bios("b400cd18cd60 b402cd18cd60"    // wait for a key; shift state
                + "b401cd18 08db 74f8 cd60"                         // peek until a key is there
                + "b405cd18cd60 b405cd18cd60" + STOP);              // read it; none left
        // The bios image keeps a 16-byte entry per key code from 16000h on. Bytes 2 and 3 of an
        // entry become the low and high byte of the returned code, so key 1Dh yields 1D41h and key
        // 2Dh yields 2D42h.
        bios[0x16000 + 0x1d * 16 + 2] = 'A';                        // key 1Dh with SHIFT: 1D41h
        bios[0x16000 + 0x1d * 16 + 3] = 0x1d;
        bios[0x16000 + 0x2d * 16 + 2] = 'B';
        bios[0x16000 + 0x2d * 16 + 3] = 0x2d;
        MachineRig r = new MachineRig(tmp.getRoot(), bios);
        assertTrue(r.run(3));
        // The program still sits in the wait-for-key call, so no INT 60h record has been written
        // yet and the word at 600h is still 0.
        assertEquals(0, r.rec(0, 0));                               // still waiting
        // Shift goes down before the letters, so both keys take their shifted entries.
        r.m.keyboard.putKey(16, true);                                   // VK_SHIFT
        r.m.keyboard.putKey('A', true);
        r.m.keyboard.putKey('A', false);
        r.m.keyboard.putKey('B', true);
        assertTrue(r.run(5));
        // Record 0 is the awaited A. Record 1 has AL bit 0 set for the held shift. Record 2 is the
        // peeked B, record 3 the read of that same B with BL 1, and record 4 has BL 0 once nothing
        // is left.
        assertEquals(0x1d41, r.rec(0, 0));
        assertEquals(1, r.rec(1, 0) & 0xff);
        assertEquals(0x2d42, r.rec(2, 0));
        assertEquals(0x2d42, r.rec(3, 0));
        assertEquals(1, r.rec(3, 1) & 0xff);
        assertEquals(0, r.rec(4, 1) & 0xff);
        // The key state bitmap at 52Ah holds one bit per code: 2Dh maps to byte 2Dh >> 3 = 5 and
        // bit 2Dh & 7 = 5, which gives the value 20h.
        assertEquals(0x20, r.m.cpu.readByte(0x52aL + 5) & 0xff);   // 2Dh held: byte 5, bit 5
    }

    @Test public void diskServiceGeometryReadWriteAndMissingUnits() throws Exception {
        // The image is a 512-byte header followed by 2 × 2 × 4 = 16 sectors of 256 bytes; the
        // geometry bytes go at offset 110h, after the 14-byte signature.
        byte[] disk = new byte[512 + 16 * 256];                     // header layout: 2 cylinders, 2 heads, 4 sectors
        System.arraycopy("T98HDDIMAGE.R0".getBytes(), 0, disk, 0, 14);
        byte[] geometry = MachineRig.hex("00020000 02000000 0200 0400 0001");
        System.arraycopy(geometry, 0, disk, 0x110, geometry.length);
        // Each data byte is its file offset × 7, truncated to a byte, so a copied sector can be
        // matched to its source.
        for (int i = 512; i < disk.length; i++) disk[i] = (byte) (i * 7);
        File f = MachineRig.write(tmp.getRoot(), "hdd0", disk);
        MachineRig r = rig("b80084cd1bcd60"                         // geometry
                + "b80006 bb0001 31d2 b90100 bd0007 cd1bcd60"       // read 256 bytes of LBA 1 to 0700h
                + "b88005 b90000 ba0101 cd1bcd60"                   // write them to C0 H1 S1 (LBA 5)
                + "b80106cd1bcd60 b89001cd1bcd60" + STOP,           // unit 1 missing; DA/UA 90h
                "hdd0=" + f);
        assertTrue(r.run(3));
        // The geometry call answers AH 0Fh, BX 256 for the sector size, CX 1 for the two cylinders
        // and DX 0204h for 2 heads and 4 sectors, with CF clear.
        assertEquals(0x0f, r.rec(0, 0) >> 8);
        assertEquals(256, r.rec(0, 1));
        assertEquals(1, r.rec(0, 2));
        assertEquals(0x0204, r.rec(0, 3));
        assertEquals(0, r.rec(0, 4) & CF);
        for (int k = 1; k <= 2; k++) assertEquals(0, (r.rec(k, 0) >> 8) | (r.rec(k, 4) & CF));
        // LBA 1 starts at file offset 512 + 1 × 256, and those 256 bytes must now sit at 0700h.
        for (int i = 0; i < 256; i++) assertEquals(disk[512 + 256 + i], r.m.cpu.readByte(0x700L + i));
        byte[] now = new byte[256];
        try (RandomAccessFile file = new RandomAccessFile(f, "r")) {
            // C0 H1 S1 is LBA (0 × 2 + 1) × 4 + 1 = 5, so the write lands at file offset 512 + 5 ×
            // 256 = 1792 and must equal LBA 1.
            file.seek(512 + 5 * 256);
            file.readFully(now);
        }
        for (int i = 0; i < 256; i++) assertEquals(disk[512 + 256 + i], now[i]);
        // Unit 1 has no image, which gives AH 90h with CF set; DA/UA 90h gives AH 60h with CF set.
        assertEquals(0x90, r.rec(3, 0) >> 8);
        assertEquals(CF, r.rec(3, 4) & CF);
        assertEquals(0x60, r.rec(4, 0) >> 8);
        assertEquals(CF, r.rec(4, 4) & CF);
    }

    @Test public void calendarDateAndTheIntervalTimerCountingDown() throws Exception {
        MachineRig r = rig("b400 bb0007 cd1c"                       // date and time to 0000:0700
                + "b402 b9e803 cd1c a18a05 cd60"                    // count 1000
                + "e402 24fe e602"                                  // unmask IR0
                + "b036e677 b000e671 b010e671" + STOP);             // interval 1000h ticks
        assertTrue(r.run(1));
        Calendar now = Calendar.getInstance();
        // Byte 700h holds the year minus 2000 and the high nibble of 701h holds the month counted
        // from 1, both checked against the host clock.
        assertEquals(now.get(Calendar.YEAR) - 2000, r.m.cpu.readByte(0x700L));
        assertEquals(now.get(Calendar.MONTH) + 1, (r.m.cpu.readByte(0x701L) & 0xff) >> 4);
        assertTrue((r.m.cpu.readByte(0x705L) & 0xff) < 0x60);
        // Right after the AH 02 call, the word at 58Ah holds the requested count of 1000.
        assertEquals(1000, r.rec(0, 0));
        // After 48 more milliseconds the count must have dropped by more than 10 and less than
        // 100, so it counts down with IR0 unmasked rather than standing still or running out.
        assertTrue(r.run(3));
        int left = r.word(0x58a);
        assertTrue(left + " left", left < 990 && left > 900);
    }

    @Test public void theSingleShotTimerCallsInt07OnceWhenItsCountRunsOut() throws Exception {
        MachineRig r = rig("0e07 bb3200 b90300 b402 cd1c"     // ES:BX = tick; count 3; AH 02
                + "833e020700 74f9 cd1c" + STOP              // wait for [702h], then AH 02 again
                + "ff060007 cf");                            // tick: inc word [700h]; iret
        // Ten passes let the count of 3 expire: the tick routine ran exactly once, the count is 0
        // and IR0 is masked again.
        assertTrue(r.run(10));
        assertEquals(1, r.word(0x700));
        assertEquals(0, r.word(0x58a));
        assertEquals(1, r.m.cpu.inByte(0x02) & 1);           // IR0 masked again
        // A nonzero word at 702h ends the wait loop, so the program issues AH 02 again with the
        // same count and ES:BX, and the second shot must again fire exactly once.
        r.m.cpu.writeWord(0x702L, (short) 1);
        assertTrue(r.run(10));
        assertEquals(2, r.word(0x700));
        assertEquals(0, r.word(0x58a));
        assertEquals(1, r.m.cpu.inByte(0x02) & 1);
    }

    @Test public void extendedMemoryMoveReachesPastOneMegabyteAndLeavesA20Masked() throws Exception {
        MachineRig r = rig("66c7061007ffff0008 66c70614070093 0000"   // source: base 000800h
                + "66c7061807ffff0000 66c7061c071093 0000"              // destination: base 100000h
                + "66c7060008efbefeca 6633f6 66bf10000000 66b904000000" // 4 bytes to offset 10h
                + "bb0007 b490 cd1f" + STOP);
        assertTrue(r.run(1));
        // The move returns with A20 masked, so address 100010h would wrap to 10h.
        assertTrue(r.m.mmu.isA20Masked());
        // Address 10h is vector 4 and still holds FD80:0180 (100h + 20h × 4), so nothing was
        // written through the wrapped address.
        assertEquals(0xfd800180, r.dword(0x10));                       // vector 4 untouched
        // Only with the mask lifted does the read reach past 1 MB, where the four source bytes
        // arrived at base 100000h + offset 10h.
        r.m.mmu.setA20Masked(false);
        assertEquals(0xcafebeef, r.dword(0x100010));
    }

    @Test public void printerServiceInitialises() throws Exception {
        // The call leaves AX at 1001h: AH keeps 10h and AL becomes 1.
        MachineRig r = rig("66b800103412 cd1a cd60" + STOP);   // mov eax,12341000h: AH 10h
        assertTrue(r.run(1));
        assertEquals(0x1001, r.rec(0, 0));
    }

    @Test public void fpuEscapesAreSkippedOrRaiseException7WithEm() throws Exception {
        MachineRig r = rig("c7061c004700 c7061e0000e8"       // vector 7 = E800:0047 (nm)
                + "d9060006 d8c1 c70600050100"              // fld dword [600h]; fadd st0,st1; mov word [500h],1
                + "0f20c0 0c04 0f22c0"                      // CR0.EM on
                + "d9060006 c70604050300" + STOP            // fault: fld dword [600h]; mov word [504h],3
                + "5b 891e0605 83c304 53 cf");              // nm: pop bx; mov [506h],bx; add bx,4; push bx; iret
        assertTrue(r.run(1));
        // With CR0.EM clear, both escape instructions are passed over together with their memory
        // operands, so the mov that stores 1 at 500h still runs.
        assertEquals(1, r.word(0x500));                     // both escapes skipped with their operands
        // With EM set, the fld raises exception 7. The handler stores the pushed return IP, 3Bh,
        // which points at that fld, then adds 4 to step over it, so the mov that stores 3 at 504h
        // still runs.
        assertEquals(0x3b, r.word(0x506));                  // with EM set, #NM points at the escape
        assertEquals(3, r.word(0x504));
    }

    @Test public void systemPortsAndTheRomBank() throws Exception {
        MachineRig r = rig("e43188c3 e43388c7 e44288c1 b007e637 e43588c5 cd60"  // 31, 33, 42; 37 sets bit 3 of 35
                + "e65f e6f2 e4f688c3 b003e6f6 e4f688c7"                       // 5F; F2 unmasks A20, F6 masks it
                + "ba3904 ec88c1 b040ee ec88c5 cd60"                           // 439 latch
                + "b076e677 b034e673 b012e673 b040e677 e47388c3 e47388c7 cd60" + STOP);  // counter 1: 1234h, latched
        assertTrue(r.run(1));
        // Record 0: ports 31h and 33h give BL E3h and BH 00h. Port 42h gives CL B0h, and port 35h,
        // read after 7 went to 37h, gives CH A8h.
        assertEquals(0x00e3, r.rec(0, 1));
        assertEquals(0xa8b0, r.rec(0, 2));
        // Record 1: port F6h reads 0 after the write to F2h and 1 after 3 went to F6h. Port 439h
        // reads 84h before 40h is written and 40h after.
        assertEquals(0x0100, r.rec(1, 1));
        assertEquals(0x4084, r.rec(1, 2));
        // Counter 1 is latched, then read low byte first, so BX reassembles 1234h.
        assertEquals(0x1234, r.rec(2, 1));                              // 34h, then 12h
        // Port 43Dh selects what appears in the ROM window: 10h shows the itf, whose bytes at
        // FFFF0h start F1h 00h, and leaves E8000h reading 0.
        r.m.cpu.writePort(0x43d, (byte) 0x10);
        assertEquals((byte) 0xf1, r.m.cpu.readByte(0xffff0L));           // the itf's F1 00
        assertEquals(0, r.m.cpu.readByte(0xe8000L));
        // 12h brings back the bios image, whose first byte at E8000h is the 31h that starts the
        // prologue.
        r.m.cpu.writePort(0x43d, (byte) 0x12);
        assertEquals(0x31, r.m.cpu.readByte(0xe8000L));
    }

    @Test public void anotherMainClockPrintsInitError() throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        // The init error goes to standard output, which is captured here and restored in finally
        // so later tests print normally.
        System.setOut(new PrintStream(buf, true));
        try {
            // mclock 2000000 replaces the rig's 2457600.
            rig(STOP, "mclock=2000000").run(1);
        } finally {
            System.setOut(out);
        }
        assertTrue(buf.toString().contains("Init Error"));
    }

    @Test public void unknownTrapsInt0DhAndUnknownModesShutTheCpuDownAndAMissingItfIsReported() throws Exception {
        String[] programs = {"f102", "f1ff", "cd0d", "b442b500cd18", "b80001cd1b"};   // graphics mode 0; disk function 1
        // Every program runs with the same zero-filled 4096-byte hdd0, and each must make run
        // return false within two passes.
        File disk = MachineRig.write(tmp.getRoot(), "hdd0", new byte[4096]);
        for (String program : programs) assertFalse(program, rig(program, "hdd0=" + disk).run(2));

        PrintStream err = System.err;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setErr(new PrintStream(buf, true));
        try {
            // A missing itf file is reported on standard error by its path, yet the constructor
            // still resets the CPU to EIP FFF0h.
            assertEquals(0xfff0, rig(STOP, "itf=" + new File(tmp.getRoot(), "no-itf")).m.cpu.eip);   // reset all the same
        } finally {
            System.setErr(err);
        }
        assertTrue(buf.toString().contains("no-itf"));
    }
}
