package app.memory;

/**
 * Read-only memory region; writes are ignored.
 */
public final class RomRegion extends MemoryRegion {
    private byte[] data;

    public RomRegion(final long base, final byte[] data){
        super(base, data.length);
        this.data = data;
    }

    @Override public final byte readByte(final long address){
        final int offset = (int) (address - base);
        // Offsets past data read as -1 (0xFF), so a shorter buffer from select leaves the tail
        // reading 0xFF while the region keeps its original span.
        return offset >= data.length
                ? -1
                : data[offset];
    }

    @Override public final short readWord(final long address){
        return ((short) (( (readByte(1 + address) << 8) | (readByte(0 + address) & 0xFF) )));
    }

    @Override public final int readDword(final long address){
        return ((readWord(2+address) << 16) | (readWord(0+address) & 0xFFFF));
    }

    @Override public final void writeByte(final long address, final byte value){
        System.out.println(String.format("write to ROM 0x%08x (data=0x%02x)", address, value));
    }

    /**
     * Word and dword writes are dropped without logging, unlike byte writes.
     */
    @Override public final void writeWord(final long address, final short value){
    }

    @Override public final void writeDword(final long address, final int value){
    }

    public final void select(final byte[] buffer){
        data = buffer;
    }
}
