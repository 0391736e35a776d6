/*
 * Emulates the disk BIOS for up to four images in machine.hardDisks. initHardDisks builds the
 * equipment word at 0x055c, copies the first image whose boot sector ends in 0x55 0xaa to 0x1fc00
 * and records that unit at 0x0584. handleInt1Bh picks a device class from bits 4-6 of AL and a
 * unit from the low bits; class 0x00 seeks, reports geometry, writes, reads and rewinds the image,
 * while class 0x10 only fills an eight-byte table and reports a status. Success returns AH = 0
 * with carry clear. Errors set AH and carry, or throw a CpuException from ExceptionPool when the
 * image call fails. All transfers pass through sectorBuffer, which every call shares.
 */
package app.bios;

import emu.cpu.CpuException;
import emu.cpu.ExceptionPool;
import app.memory.DiskImage;
import app.memory.DiskImageFile;

/**
 * The disk BIOS emulator.
 */
public final class FloppyBios {

    /**
     * The sector buffer for disk transfers.
     */
    private final byte[] sectorBuffer = new byte[0x10000];

    /**
     * The machine.
     */
    private final Machine machine;

    /**
     * The buffer holds 0x10000 bytes, enough for any 16-bit byte count taken from BX.
     */
    public FloppyBios(Machine machine) {
        this.machine = machine;
    }

    /**
     * Sets up the disk equipment flags and loads the first image that carries a boot signature.
     */
    public final void initHardDisks() throws CpuException {
        byte flags = machine.cpu.readByte(0x0500);
        // Only bit 7 of 0x0500 is set; its other bits are kept.
        machine.cpu.writeByte(0x0500, (byte) (flags | 0x80));

        // Disk Equipment Flag
        short equipment = (short) 3;

        // 0xff remains only when no bootable image is found, and in that case it is never written
        // to 0x0584.
        byte disk = (byte) 0xff;
        DiskImage diskImage = null;

        // Mark present disk images
        for (int j = 0; j < 4; j++) {
            // Empty slots and images other than DiskImageFile get neither an equipment bit nor a
            // boot check.
            if (machine.hardDisks[j] == null)
                continue;
            if (!(machine.hardDisks[j] instanceof DiskImageFile))
                continue;

            // Unit j sets bit 8+j; images in units 0 and 2 give 3 | 0x100 | 0x400 = 0x0503.
            equipment = (short) (equipment | (1 << (8 + j)));

            // Check if there is any bootable image
            if(diskImage == null){
                final byte[] bootSector = sectorBuffer;

                // Only sector 0 is read, and the signature is checked in its last two bytes, e.g.
                // 510 and 511 for 512-byte sectors.
                int size = machine.hardDisks[j].sectorSize;
                machine.hardDisks[j].readSectors(0, bootSector, size);

                if (bootSector[size - 2] == 0x55 &&
                        (bootSector[size - 1] & 0xff) == 0xaa) {
                    for(int p = 0; p < bootSector.length; p++) {
                        machine.cpu.writeByte(0x1fc00 + p, bootSector[p]);
                    }
                    // The drive number is 0x80 plus the unit, e.g. 0x81 for unit 1. Once diskImage
                    // is set, later units are still marked but no longer read.
                    disk = (byte)(j | 0x80);
                    diskImage = machine.hardDisks[j];
                }
            }
        }

        // Write to Disk Equipment Flag
        machine.cpu.writeWord(0x055c, equipment);

        machine.cpu.writeByte(0x0493, (byte) 0xff);

        machine.cpu.writeByte(0x05ae, (byte) 0x03);

        if (diskImage != null) {
            machine.cpu.writeByte(0x0584, disk);
        } else {
            // Write a dummy machine language program
            machine.cpu.writeWord(0x1fc00, (short) 0x1ecd);
        }
    }

    /**
     * Interrupt handler for the disk BIOS.
     *
     * @param ax AX register value
     */
    public final void handleInt1Bh(int ax) throws CpuException {
        // Bits 4-6 of AL choose the device class; classes other than 0x00 and 0x10 fall to the
        // default branch.
        switch (ax & 0x70) {
            case 0x10:
                // DA/UA
                if ((ax & 0xf) <= 3) {
                    final int unit = ax & 0x3;

                    System.err.println(String.format("FDBIOS(func=0x%02x,DA/UA=0x%02x)", (ax >> 8) & 0xff, ax & 0xff));

                    // Each unit has an eight-byte record from 0x0564, e.g. unit 2 starts at
                    // 0x0574. Since + binds tighter than |, the first byte is 0x48 | ((unit & 1) +
                    // 1): 0x49 for even units, 0x4a for odd.
                    int base = 0x0564 + unit * 8;
                    machine.cpu.writeByte(base + 0, (byte) (0x48 | (unit & 1) + 1));
                    machine.cpu.writeByte(base + 1, (byte) 0x00);
                    machine.cpu.writeByte(base + 2, (byte) 0x00);
                    machine.cpu.writeByte(base + 3, (byte) 0x00);
                    machine.cpu.writeByte(base + 4, (byte) 0x00);
                    machine.cpu.writeByte(base + 5, (byte) 0x00);
                    machine.cpu.writeByte(base + 6, (byte) 0x00);
                    machine.cpu.writeByte(base + 7, (byte) 0x00);

                    machine.cpu.registers[0].setHigh((byte) 0x60);
                } else {
                    System.err.println(String.format("Unsupported DA/UA 0x%02x", ax & 0xff));

                    machine.cpu.registers[0].setHigh((byte) 0x40);
                }

                // Carry is set in both branches, even after the record has been filled.
                machine.cpu.flags.setCarry();
                break;

            case 0x00: {
                // the unit number
                final int unit = ax & 3;

                DiskImage diskImage = machine.hardDisks[unit];
                // An empty slot is reported to the caller with AH = 0x90; a non-file image throws
                // instead.
                if (diskImage == null) {
                    machine.cpu.registers[0].setHigh((byte) 0x90);
                    machine.cpu.flags.setCarry();
                    break;
                }

                if (!(diskImage instanceof DiskImageFile)) {
                    throw ExceptionPool.obtain(-1, 0);
                }

                // The function number is the low nibble of AH.
                switch (ax & 0xf00) {
                    case 0x0000: {
                        // Bit 7 of AL selects CHS addressing (CX cylinder, DH head, DL sector)
                        // over a linear address in DX:CX. The index is cylinder *
                        // sectorsPerCylinder + head * sectorsPerTrack + sector, with the sector
                        // added as given; with 16 sectors per cylinder and 8 per track, C=3, H=1,
                        // S=5 gives 48 + 8 + 5 = 61.
                        if ((ax & 0x80) != 0) {
                            int cylinder = machine.cpu.registers[1].getWordUnsigned();
                            int head = machine.cpu.registers[2].getHighUnsigned();
                            int sector = machine.cpu.registers[2].getLowUnsigned();

                            System.out.println(String.format("SEEK: C=%d,H=%d,S=%d", cylinder, head, sector));

                            if (!diskImage.seek(cylinder * diskImage.sectorsPerCylinder +
                                    head * diskImage.sectorsPerTrack + sector)) {
                                throw ExceptionPool.obtain(-1, 0);
                            }
                        } else {
                            // DX forms the high word and CX the low word, so DX = 0x0001 and CX =
                            // 0x2000 give 0x12000.
                            long address = (long) (machine.cpu.registers[2].getWordUnsigned() << 16) |
                                    machine.cpu.registers[1].getWordUnsigned();

                            System.out.println(String.format("SEEK: LBA=0x%08x", address));

                            if (!diskImage.seek(address)) {
                                throw ExceptionPool.obtain(-1, 0);
                            }
                        }

                        // Normal end
                        machine.cpu.registers[0].setHigh((byte) 0x00);
                        machine.cpu.flags.clearCarry();
                        break;
                    }

                    case 0x0400: {
                        if ((ax & 0x100) != 0) {
                            machine.cpu.registers[0].setHigh((byte) 0x40);
                            machine.cpu.flags.setCarry();
                            break;
                        }

                        // Report the disk geometry
                        short sectorSize = (short) diskImage.sectorSize;
                        // The number reported in CX is the last cylinder index, so a 100-cylinder
                        // image reports 99.
                        short lastCylinder = (short) (diskImage.cylinders - 1);
                        byte heads = (byte) diskImage.heads;
                        byte sectors = (byte) diskImage.sectorsPerTrack;

                        // AH = 0x0f comes with BX = sector size, CX = last cylinder, DH = heads
                        // and DL = sectors per track.
                        machine.cpu.registers[0].setHigh((byte) 0x0f);
                        machine.cpu.registers[3].setWord(sectorSize);
                        machine.cpu.registers[1].setWord(lastCylinder);
                        machine.cpu.registers[2].setHigh(heads);
                        machine.cpu.registers[2].setLow(sectors);
                        machine.cpu.flags.clearCarry();
                        break;
                    }

                    case 0x0500: {
                        int byteCount = machine.cpu.registers[3].getWordUnsigned();
                        int offset = machine.cpu.registers[5].getWordUnsigned();

                        final byte[] buf = sectorBuffer;
                        // byteCount is rounded down to a whole number of sectors, which requires a
                        // power-of-two sector size; 0x500 bytes with 512-byte sectors gives 0x400.
                        final int len = byteCount & ~(diskImage.sectorSize - 1);

                        for (int j = 0; j < byteCount; j++) {
                            // Bytes come from segment 0 at the offset in register #5. The offset
                            // wraps within 64 KiB, so a transfer starting at 0xfff0 continues at
                            // 0x0000 after 16 bytes.
                            buf[j] = machine.cpu.readSegmentByte(0, (offset + j) & 0xffff);
                        }

                        if ((ax & 0x80) != 0) {
                            int cylinder = machine.cpu.registers[1].getWordUnsigned();
                            int head = machine.cpu.registers[2].getHighUnsigned();
                            int sector = machine.cpu.registers[2].getLowUnsigned();

                            if (!diskImage.writeSectors(cylinder * diskImage.sectorsPerCylinder +
                                    head * diskImage.sectorsPerTrack + sector, buf, len)) {
                                throw ExceptionPool.obtain(-1, 0);
                            }
                        } else {
                            long address = (long) (machine.cpu.registers[2].getWordUnsigned() << 16) |
                                    machine.cpu.registers[1].getWordUnsigned();

                            if (!diskImage.writeSectors(address, buf, len)) {
                                throw ExceptionPool.obtain(-1, 0);
                            }
                        }

                        // Normal end
                        machine.cpu.registers[0].setHigh((byte) 0x00);
                        machine.cpu.flags.clearCarry();
                        break;
                    }

                    case 0x0600: {
                        int byteCount = machine.cpu.registers[3].getWordUnsigned();
                        int offset = machine.cpu.registers[5].getWordUnsigned();

                        final byte[] buf = sectorBuffer;
                        final int len = byteCount & ~(diskImage.sectorSize - 1);

                        if ((ax & 0x80) != 0) {
                            int cylinder = machine.cpu.registers[1].getWordUnsigned();
                            int head = machine.cpu.registers[2].getHighUnsigned();
                            int sector = machine.cpu.registers[2].getLowUnsigned();

                            if (!diskImage.readSectors(cylinder * diskImage.sectorsPerCylinder +
                                    head * diskImage.sectorsPerTrack + sector, buf, len)) {
                                throw ExceptionPool.obtain(-1, 0);
                            }
                        } else {
                            long address = (long) (machine.cpu.registers[2].getWordUnsigned() << 16) |
                                    machine.cpu.registers[1].getWordUnsigned();

                            if (!diskImage.readSectors(address, buf, len)) {
                                throw ExceptionPool.obtain(-1, 0);
                            }
                        }

                        // All byteCount bytes are copied back, but only the first len of them come from
                        // this read.
                        for (int j = 0; j < byteCount; j++) {
                            // The write-back wraps at 0xffff in the same way as the copy in
                            // function 0x05.
                            machine.cpu.writeSegmentByte(0, (offset + j) & 0xffff, buf[j]);
                        }

                        // Normal end
                        machine.cpu.registers[0].setHigh((byte) 0x00);
                        machine.cpu.flags.clearCarry();
                        break;
                    }

                    case 0x0700: {
                        // Seek to the start
                        if (!diskImage.seek(0)) {
                            throw ExceptionPool.obtain(-1, 0);
                        }

                        // Normal end
                        machine.cpu.registers[0].setHigh((byte) 0x00);
                        machine.cpu.flags.clearCarry();
                        break;
                    }

                    case 0x0e00: {
                        // Normal end
                        machine.cpu.registers[0].setHigh((byte) 0x00);
                        machine.cpu.flags.clearCarry();
                        break;
                    }

                    default:
                        System.err.println(String.format("Unsupported function 0x%02x", (ax >>> 8) & 0xff));
                        // An unknown function is logged and then raised as an exception, not
                        // reported through AH and carry.
                        throw ExceptionPool.obtain(-1, 0);
                }
            }
            break;

            default:
                System.err.println(String.format("Unsupported DA/UA 0x%02x", ax & 0xff));

                // Unknown device classes get AH = 0x40 with carry set, as unsupported units of
                // class 0x10 do.
                machine.cpu.registers[0].setHigh((byte) 0x40);
                machine.cpu.flags.setCarry();
                break;
        }
    }
}
