/*
 * RAM window of 0x8000 bytes at address 0xa0000 whose offsets split by range: below 0x3fe0 is
 * plain storage with dirty tracking, 0x3fe0 to 0x3fff holds 32 switch registers, and 0x4000 to
 * 0x401f passes through to console.kanjiRom at offset/2. Higher offsets read from the backing
 * array, while writes to them are dropped.
 */
package app.sound;

import app.memory.RamRegion;

public final class MemoryBank extends RamRegion {

    private VideoChip console;

    public boolean dirty;
    public final boolean[] dirtyPages;
    public final byte[] data = bytes;

    private byte[] switchRegs;

    public MemoryBank(VideoChip console) {
        super(0xa0000L, 0x8000);

        this.console = console;
        dirtyPages = new boolean[0x4000];

        switchRegs = new byte[0x20];
        // Only these four switch registers start nonzero; the rest start at 0.
        switchRegs[0x02] = (byte) 0x89;
        switchRegs[0x06] = 0x05;
        switchRegs[0x0a] = 0x04;
        switchRegs[0x12] = 0x04;
    }

    @Override
    public final byte readByte(long addr) {
        byte result;
        int offset = (int) (addr - base);

        if (offset < 0x3fe0) {
            result = bytes[offset];
        } else if (offset < 0x4000) {
            int index = offset - 0x3fe0;

            System.out.println(String.format("read from memory switch %d (data=0x%02x)", index, switchRegs[index]));
            result = switchRegs[index];
        } else if (offset < 0x4020) {
            // Two consecutive offsets share a pattern index, so 0x4000 and 0x4001 both use index
            // 0.
            result = console.kanjiRom.readPattern((offset - 0x4000) >> 1);

        } else {
            result = bytes[offset];
        }

        return result;
    }

    @Override
    public final void writeByte(long addr, byte data) {
        int offset = (int) (addr - base);

        if (offset < 0x3fe0) {
            bytes[offset] = data;
            this.dirty = true;
            // Dirty flags repeat every 0x2000 bytes: offsets 0x0010 and 0x2010 both set
            // dirtyPages[0x10].
            dirtyPages[offset & 0x1fff] = true;

        } else if (offset < 0x4000) {
            int index = offset - 0x3fe0;

            // Switch writes land only while modeBits bit 6 is set, updating both the register and
            // the backing byte; otherwise they are logged and dropped.
            if ((console.modeRegister.modeBits & 0x40) != 0) {
                System.out.println(String.format("write to memory switch %d (data=0x%02x)", index, data));
                switchRegs[index] = data;
                bytes[offset] = data;
            } else {
                System.err.println(String.format("write to protected memsw %d (data=0x%02x)", index, data));
            }

        } else if (offset < 0x4020) {
            console.kanjiRom.writePattern((offset - 0x4000) >> 1, data);
        }
    }

}
