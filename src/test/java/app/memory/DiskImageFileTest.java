/*
 * Checks DiskImageFile on temporary image files: the geometry read from a plain 256-byte header,
 * sector reads at the header length plus index × sector size, and false results for bad paths and
 * for reads beyond the data.
 */
package app.memory;

import static org.junit.Assert.*;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DiskImageFileTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Writes the header, then setLength pads the file with zeros up to header + dataBytes.
     */
    private File image(byte[] header, int dataBytes) throws Exception {
        File f = tmp.newFile();
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            raf.write(header);
            raf.setLength(header.length + dataBytes);
        }
        return f;
    }

    /**
     * Each byte is i × 7 + seed truncated to a byte, so a sector read back can be told apart from
     * zero padding.
     */
    private static byte[] pattern(int n, int seed) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (i * 7 + seed);
        return b;
    }

    @Test public void plainLayoutHasFixedGeometryAndReadsCylindersFromTheFirstWord() throws Exception {
        byte[] header = new byte[256];
        header[0] = (byte) 0x99;       // 0x0199 = 409 cylinders, little-endian
        header[1] = 0x01;
        File f = image(header, 256 * 20);
        byte[] raw = Files.readAllBytes(f.toPath());
        byte[] sector10 = pattern(256, 5);
        // Sector 10 starts at 256 + 10 × 256 = 2816, just after the 256-byte header.
        System.arraycopy(sector10, 0, raw, 256 + 10 * 256, 256);
        Files.write(f.toPath(), raw);

        DiskImageFile disk = new DiskImageFile();
        assertTrue(disk.open(f.getPath(), "rw"));
        assertEquals(409, disk.cylinders);
        assertEquals(8, disk.heads);
        assertEquals(33, disk.sectorsPerTrack);
        assertEquals(256, disk.sectorSize);
        // 264 sectors per cylinder = 8 heads × 33 sectors.
        assertEquals(264, disk.sectorsPerCylinder);

        byte[] back = new byte[256];
        assertTrue(disk.readSectors(10, back, 256));
        assertArrayEquals(sector10, back);
        assertTrue(disk.seek(10));
    }

    @Test public void missingNullOrUnreadableFilesAndReadsPastTheEndFail() throws Exception {
        DiskImageFile disk = new DiskImageFile();
        assertFalse(disk.open(null, "rw"));
        assertFalse(disk.open(new File(tmp.getRoot(), "absent.hdd").getPath(), "r"));
        assertFalse(disk.open(tmp.newFolder().getPath(), "rw"));

        assertTrue(disk.open(image(new byte[256], 256).getPath(), "rw"));
        // With only one 256-byte sector of data, sector 1 lies past the end, so the read fails.
        assertFalse(disk.readSectors(1, new byte[256], 256));
    }
}
