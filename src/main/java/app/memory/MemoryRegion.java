/*
 * Base type for a contiguous address range from base through end inclusive, whose subclasses
 * supply byte, word and dword access.
 */
package app.memory;

public abstract class MemoryRegion {
    protected long base; //linear address starting offset
    protected long end; //last address inside the region

    public MemoryRegion(final long base, final int size){
        this.base = base;
        // base 0xC0000 with size 0x8000 gives end 0xC7FFF; a size of 0 makes end base-1, so
        // contains matches nothing.
        this.end = ((long) size) + base - 1;
    }

    public final boolean contains(final long address){
        return address >= base && end >= address;
    }

    public abstract byte readByte(final long address);
    public abstract short readWord(final long address);
    public abstract int readDword(final long address);

    public abstract void writeByte(final long address, final byte value);
    public abstract void writeWord(final long address, final short value);
    public abstract void writeDword(final long address, final int value);
}
