/*
 * Renders DeviceRig memory into a 640 by 400 ARGB array and checks single pixels. A temporary font
 * gives known glyphs. Text cells are a code byte and an attribute byte, while the graphics tests
 * fill planes, drive the controller through ports 0xa0 and 0xa2, or switch buffers, the charger
 * and the character ROM window.
 */
package app.sound;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class VideoChipTest {
    private static final int BLACK = 0xff000000, BLUE = 0xff0000ff, RED = 0xffff0000, WHITE = 0xffffffff;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** 'A' has its outer columns lit on every line; code 0x85 has line n = n + 1. */
    private DeviceRig rig() throws Exception {
        // 2048 + 16 * 256 is 6144, so every single-byte code has its 16 lines here; untouched
        // lines stay zero.
        byte[] font = new byte[6144];
        for (int line = 0; line < 16; line++) {
            font[2048 + 16 * 'A' + line] = (byte) 0x81;
            font[2048 + 16 * 0x85 + line] = (byte) (line + 1);
        }
        File f = tmp.newFile();
        Files.write(f.toPath(), font);
        return new DeviceRig(f.getPath(), 0);
    }

    /**
     * With 80 cells a row, offset 2 * (80 * row + column) starts at pixel (8 * column, 16 * row).
     */
    private static void cell(DeviceRig r, int offset, int code, int attribute) {
        r.map.writeByte(0xa0000L + offset, (byte) code);
        r.map.writeByte(0xa2000L + offset, (byte) attribute);
    }

    private static int[] frame(DeviceRig r) {
        int[] pixels = new int[640 * 400];
        r.video.renderFrame(pixels);
        return pixels;
    }

    private static int at(int[] pixels, int x, int y) {
        return pixels[640 * y + x];
    }

    @Test public void textCellsAreDrawnFromTheCharacterRom() throws Exception {
        DeviceRig r = rig();
        r.out(0x62, 0x4b);
        r.out(0x60, 0x0f, 0x00, 0x7b);
        r.out(0x62, 0x0d);
        // The 0x81 glyph lights x 16 and 23 of the cell at (16, 16).
        cell(r, 2 * (80 + 2), 'A', 0xe1);       // white
        cell(r, 2 * (160 + 3), ' ', 0x25);      // blue, reversed
        cell(r, 2 * (240 + 4), 'A', 0x49);      // red, underlined
        int[] p = frame(r);

        for (int line = 0; line < 16; line++) {
            assertEquals(WHITE, at(p, 16, 16 + line));
            assertEquals(BLACK, at(p, 17, 16 + line));
            assertEquals(WHITE, at(p, 23, 16 + line));
            assertEquals(BLUE, at(p, 24 + line / 2, 32 + line));
        }
        assertEquals(BLACK, at(p, 33, 48 + 14));
        assertEquals(RED, at(p, 33, 48 + 15));
        assertEquals(BLACK, at(p, 40, 48));
    }

    @Test public void textRowsFollowTheCursorFormHeightAndAreasAndNeedNoCursorFormToStart() throws Exception {
        DeviceRig r = rig();
        r.out(0x62, 0x0d);
        cell(r, 0, 'A', 0xe1);
        assertEquals(WHITE, at(frame(r), 0, 0));

        r.out(0x62, 0x4b);
        r.out(0x60, 0x0f);
        r.out(0x62, 0x70);                      // 240 lines (15 rows of 16) at 0, the rest at 0x1000
        r.out(0x60, 0x00, 0x00, 0x00, 0x0f, 0x00, 0x08, 0x00, 0x00);
        cell(r, 0x1000, 'A', 0xe1);
        assertEquals(WHITE, at(frame(r), 0, 240));
    }

    @Test public void planesThroughThePaletteAndALineDrawnByTheGraphicsController() throws Exception {
        DeviceRig r = rig();
        r.out(0xa2, 0x0d);
        r.out(0xa2, 0x4b);                      // no line doubling
        r.out(0xa0, 0x00);
        // Bit 0x80 is a byte's leftmost pixel; pixel 9 is bit 0x40 of byte 1, set in two planes,
        // so its colour comes from the palette writes at 0xa8 to 0xae.
        r.map.writeByte(0xa8000L, (byte) 0x80);
        r.map.writeByte(0xa8001L, (byte) 0x40);
        r.map.writeByte(0xb0001L, (byte) 0x40);
        r.out(0xa8, 3);
        r.out(0xaa, 0x5);
        r.out(0xac, 0xa);
        r.out(0xae, 0xf);

        r.out(0xa2, 0x49);                      // cursor at (0,100) in the blue plane
        r.out(0xa0, 0xa0, 0x4f, 0x00);
        r.out(0xa2, 0x78);
        r.out(0xa0, 0xff, 0xff);
        r.out(0xa2, 0x4c);                      // a line 200 down and 200 right
        r.out(0xa0, 0x08, 200, 0, 200, 0, 0, 0, 0x90, 0x01, 0xff, 0x3f);
        r.out(0xa2, 0x6c);
        int[] p = frame(r);

        assertEquals(BLUE, at(p, 0, 0));
        assertEquals(BLACK, at(p, 1, 0));
        assertEquals(0xffaa55ff, at(p, 9, 0));
        // Points every 50 steps from (0, 100) to (200, 300); (1, 100) and (201, 301) lie off it.
        for (int i = 0; i <= 200; i += 50) assertEquals(BLUE, at(p, i, 100 + i));
        assertEquals(BLACK, at(p, 1, 100));
        assertEquals(BLACK, at(p, 201, 301));
    }

    @Test public void graphicsLinesOfMoreThan80BytesAreCutAt640Pixels() throws Exception {
        DeviceRig r = rig();
        r.out(0xa2, 0x0f);                      // 80 words a line, doubled to 160 bytes
        r.out(0xa0, 0x00, 0x4e);
        r.out(0xa2, 0x4b);
        r.out(0xa0, 0x00);
        r.map.writeByte(0xa8000L + 80, (byte) 0x80);
        assertEquals(BLUE, at(frame(r), 0, 1));
    }

    @Test public void aCircleWhoseRadiusLowByteIsFfEndsWhereItsRadiusSays() throws Exception {
        DeviceRig r = rig();
        r.out(0xa2, 0x0d);
        r.out(0xa2, 0x4b);
        r.out(0xa0, 0x00);
        r.out(0xa2, 0x49);                      // cursor at (0,0) in the blue plane
        r.out(0xa0, 0x00, 0x40, 0x00);
        r.out(0xa2, 0x78);
        r.out(0xa0, 0xff, 0xff);
        r.out(0xa2, 0x4c);                      // radius 512 (D = 1FFh), direction 0
        r.out(0xa0, 0x20, 0x6a, 0x01, 0xff, 0x01, 0xfe, 0x03, 0xff, 0x3f, 0x00, 0x00);
        r.out(0xa2, 0x6c);
        int[] p = frame(r);

        // Each blue pixel overwrites last while rows go downward, so last is the lowest row
        // reached.
        int last = 0;
        for (int y = 0; y < 400; y++) for (int x = 0; x < 640; x++) if (at(p, x, y) == BLUE) last = y;
        assertEquals(362, last);
    }

    @Test public void displayAndAccessBuffersAndTheGraphicsCharger() throws Exception {
        DeviceRig r = rig();
        r.out(0xa2, 0x0d);
        r.out(0xa2, 0x4b);
        r.out(0xa0, 0x00);
        // 0xa6 picks the buffer written and 0xa4 the one shown, so the pixel stays black until
        // 0xa4 shows buffer 1, and buffer 0 still reads 0.
        r.out(0xa6, 1);
        r.map.writeByte(0xa8000L, (byte) 0x80);
        assertEquals(BLACK, at(frame(r), 0, 0));
        r.out(0xa4, 1);
        assertEquals(BLUE, at(frame(r), 0, 0));
        r.out(0xa6, 0);
        assertEquals(0, r.map.readByte(0xa8000L));

        r.map.writeByte(0xb8050L, (byte) 0xff);
        // Masked bits take each enabled plane's 0x7e value and the rest keep the old byte: plane 0
        // becomes 0x0f, plane 2's 0xff becomes 0xf0, and plane 1, not enabled, stays 0.
        r.out(0x7c, 0xca);                      // read-modify-write on planes 0 and 2
        r.out(0x7e, 0xff, 0xff, 0x00, 0xff);
        r.map.writeByte(0xa8050L, (byte) 0x0f);
        r.out(0x7c, 0x00);
        assertEquals(0x0f, r.map.readByte(0xa8050L));
        assertEquals(0x00, r.map.readByte(0xb0050L));
        assertEquals((byte) 0xf0, r.map.readByte(0xb8050L));
    }

    @Test public void characterRomReadsSingleByteCodesFromTheHighHalfAndKeepsUserGlyphs() throws Exception {
        DeviceRig r = rig();
        r.out(0xa1, 0x00);
        r.out(0xa3, 0x85);
        r.out(0xa5, 0x23);
        assertEquals(4, r.in(0xa9));
        assertEquals(6, r.map.readByte(0xa4000L + 2 * 5));

        r.out(0xa1, 0x01);                      // code 0x7601, left then right half of line 2
        r.out(0xa3, 0x56);
        r.out(0xa5, 0x22);
        // Each half of code 0x7601 keeps the byte written while it was selected.
        r.out(0xa9, 0x3c);
        r.out(0xa5, 0x02);
        r.out(0xa9, 0x5a);
        r.out(0xa5, 0x22);
        assertEquals(0x3c, r.in(0xa9));
        r.out(0xa5, 0x02);
        assertEquals(0x5a, r.in(0xa9));
    }
}
