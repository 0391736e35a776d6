/*
 * Writable region backed by a byte array of the region's size, storing words and dwords
 * little-endian through the byte accessors.
 */
package app.memory;

public class RamRegion extends MemoryRegion {
    public final byte[] bytes;

    public RamRegion(final long base, final int size){
        super(base, size);
        bytes = new byte[size];
    }

    @Override public byte readByte(final long address){
        // The offset is the address minus base; an address outside the region gives an index
        // outside the array and throws.
        final int offset = (int) (address - super.base);
        return bytes[offset];
    }

    @Override public final short readWord(final long absoluteAddress){
        //a word starting at the last byte of the region gets 0xFF as its high byte
        return absoluteAddress == super.end
                ? (short) ((readByte(absoluteAddress) & 0xFF) | 0xFF00)
                : (short) ((short) (readByte(1 + absoluteAddress) << 8) | (readByte(0 + absoluteAddress) & 0xFF));
    }

    @Override public final int readDword(final long absoluteAddress){
        // The high word is 0xFFFF when address+2 passes end: with end 0x0FFF, a dword at 0x0FFE
        // takes its low word from bytes 0x0FFE-0x0FFF and its high word as 0xFFFF.
        return (((2 + absoluteAddress > super.end ? (short) 0xFFFF : readWord(2 + absoluteAddress)) << 16) | (readWord(0 + absoluteAddress) & 0xFFFF));
    }

    @Override public void writeByte(final long address, final byte value){
        final int offset = (int) (address - base);
        bytes[offset] = value;
    }

    @Override public void writeWord(long address, short value){
        writeByte(0 + address, (byte) (value & 0xFF));
        // The cast keeps only the low eight bits of the shift, so 0x1234 stores 0x34 and then
        // 0x12.
        writeByte(1 + address, (byte) (value >> 8));
    }

    @Override public final void writeDword(final long absoluteAddress, final int value){
        writeWord(0 + absoluteAddress, (short) (value & 0xFFFF));
        writeWord(2 + absoluteAddress, (short) (value >> 16));
    }
}
