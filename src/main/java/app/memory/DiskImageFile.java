/*
 * Backs a disk image with a random-access file whose geometry open fills in before any other call.
 * Open reads the first 512 bytes and compares the leading bytes with the signature. On a match,
 * the data offset and geometry come from the header; otherwise fixed values are used. Seek,
 * readSectors and writeSectors then address byte sectorSize*sector+dataOffset, so they depend on
 * the file and fields that open set. Every I/O failure is printed to standard error and returned
 * as false.
 */
package app.memory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class DiskImageFile extends DiskImage {
    private static byte[] signature = {
            84, 57, 56, 72, 68, 68, 73, 77, 65, 71, 69, 46, 82, 48 //T98HDDIMAGE.R0
    };

    private RandomAccessFile file;
    private int dataOffset;

    @Override public final boolean seek(final long sector){
        try {
            // The product is a long because sector is long, so large sector numbers don't
            // overflow; with sectorSize 256 and dataOffset 256, sector 3 lands at byte 1024.
            file.seek((sectorSize * sector) + dataOffset);
            return true;
        } catch(IOException ex) {
            System.err.println(ex);
        }
        return false;
    }

    @Override public final boolean open(final String name, final String mode){
        if(name == null)
            return false;

        try {
            ByteBuffer header = ByteBuffer.allocate(512);
            // Header integers are little-endian, so the getInt and getShort reads below decode in
            // that order.
            header.order(ByteOrder.LITTLE_ENDIAN);
            file = new RandomAccessFile(name, mode);
            try {
                // One channel read fills at most 512 bytes; if the file is shorter, the rest of
                // the freshly allocated buffer stays zero.
                file.getChannel().read(header);
                ((Buffer) header).position(0);

                boolean isValidT98HddImage = true;
                for (int i = 0; i < signature.length; ++i) {
                    // get() advances the position, so the loop checks header bytes 0 to 13 in
                    // order and stops at the first mismatch.
                    if (header.get() != signature[i]) {
                        isValidT98HddImage = false;
                        break;
                    }
                }

                if (isValidT98HddImage) {
                    ((Buffer) header).position(0x110); //fast forward to the data offset
                    // The reads continue from 0x110: data offset and cylinders as 4-byte ints,
                    // then heads, sectors per track and sector size as 2-byte shorts, ending at
                    // 0x11E.
                    dataOffset = header.getInt();
                    cylinders = header.getInt();
                    heads = header.getShort();
                    sectorsPerTrack = header.getShort();
                    sectorSize = header.getShort();
                } else {
                    //no signature: fixed geometry, cylinder count in the header's first word
                    dataOffset = 256;
                    // getShort(0) is an absolute read, so it ignores the position that the
                    // signature loop left behind.
                    cylinders = header.getShort(0);
                    heads = 8;
                    sectorsPerTrack = 33;
                    sectorSize = 256;
                }

                // In the fixed case, 33 sectors per track times 8 heads gives 264.
                sectorsPerCylinder = sectorsPerTrack * heads;
                return true;

            } catch (IOException ex) {
                System.err.println(ex);
            }

        } catch (FileNotFoundException ex) {
            System.err.println(ex);
        }

        return false;
    }

    @Override public final boolean readSectors(final long sector, final byte[] buffer, final int length){
        try {
            file.seek((sectorSize * sector) + dataOffset);
            // length counts bytes, not sectors; readFully throws if the file ends before length
            // bytes are read, which returns false.
            file.readFully(buffer, 0, length);
            return true;
        } catch(IOException ex) {
            System.err.println(ex);
        }
        return false;
    }

    @Override public final boolean writeSectors(final long sector, final byte[] buffer, final int length){
        try {
            file.seek((sectorSize * sector) + dataOffset);
            // As in readSectors, length counts bytes; a write past the current end of the file
            // extends it.
            file.write(buffer, 0, length);
            return true;
        } catch(IOException ex) {
            System.err.println(ex);
        }
        return false;
    }
}
