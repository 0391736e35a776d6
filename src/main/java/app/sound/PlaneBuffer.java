package app.sound;

import app.memory.RamRegion;

/**
 * One of four VRAM planes (32KB each) with two selectable buffers.
 * Each plane stores one bitplane of the bitmap graphics data, used in combination
 * with the other planes to build 16-color indexed pixels.
 * 
 * <p><b>Plane Structure:</b></p>
 * <ul>
 *   <li>Plane 0: Bit 0 of color index (LSB)</li>
 *   <li>Plane 1: Bit 1 of color index</li>
 *   <li>Plane 2: Bit 2 of color index</li>
 *   <li>Plane 3: Bit 3 of color index (MSB)</li>
 * </ul>
 */
public final class PlaneBuffer extends RamRegion {

    /** VideoChip parent reference */
    private VideoChip owner;

    /** Two 32KB buffers (buffer[0] is the region's own storage) */
    final byte[][] buffers = new byte[2][];

    /** Plane ID */
    private int planeIndex;

    /** Buffer used by memory reads and writes */
    public byte[] readBuffer;

    /** Buffer selected for display */
    public byte[] writeBuffer;

    /** Written-to flags per byte */
    private boolean[] dirtyFlags;

    /** Plain accessor without special processing */
    private final MemoryAccess plainAccessor;

    /** Current memory accessor */
    private MemoryAccess accessor;

    /**
     * Constructor for PlaneBuffer.
     **/
    public PlaneBuffer(VideoChip vdp, int planeIndex, long startAddress) {
        // Both buffers start as the region's own storage, so bus accesses and display share bytes
        // until setMode(1) is called.
        super(startAddress, 32768);

        this.owner = vdp;
        this.planeIndex = planeIndex;
        
        this.buffers[0] = this.bytes;
        this.buffers[1] = new byte[32768];
        // Bus reads and writes always use readBuffer; writeBuffer is only what renderFrame
        // displays.
        this.readBuffer = this.writeBuffer = this.buffers[0];
        this.dirtyFlags = new boolean[32768];

        this.plainAccessor = new MemoryAccess();
        this.accessor = plainAccessor;
    }

    /**
     * Reads a byte from the plane at the specified address through the current accessor.
     * @param address the absolute address
     * @return the byte value at that address
     */
    @Override
    public final byte readByte(long address)
    {
        // The address must lie within base to base + 32767, or the array access throws.
        int idx = (int) (address - this.base);
        return accessor.readByte(this.readBuffer, idx);
    }

    /**
     * Resets the memory accessor to the plain (direct) accessor.
     */
    public final void resetAccessor()
    {
        // Later accesses go straight to readBuffer.
        this.accessor = plainAccessor;
    }

    /**
     * Selects which buffer is used for display.
     * @param i the buffer index (0 or 1)
     */
    public final void setMode(int i)
    {
        // Only the displayed buffer changes. i must be 0 or 1.
        this.writeBuffer = this.buffers[i];
    }

    /**
     * Writes a byte to plane memory and marks it as written.
     * @param address the absolute address
     * @param v the byte value to write
     */
    @Override
    public final void writeByte(long address, byte v)
    {
        int idx = (int) (address - this.base);
        // The byte is marked before the accessor runs, so it counts as written even if the
        // accessor stores something else. Nothing in this class clears these flags.
        this.dirtyFlags[idx] = true;
        this.accessor.writeByte(this.readBuffer, idx, v);
    }

    /**
     * Writes a 16-bit word (low byte first) to plane memory and marks both bytes as written.
     * @param address the absolute starting address
     * @param v the word value to write
     */
    @Override
    public final void writeWord(long address, short v)
    {
        int idx = (int) (address - this.base);
        // If idx is the last byte, idx + 1 throws here before either byte is written.
        this.dirtyFlags[idx + 0] = this.dirtyFlags[idx + 1] = true;
        this.accessor.writeByte(this.readBuffer, idx + 0, (byte)(v));
        this.accessor.writeByte(this.readBuffer, idx + 1, (byte)(v >> 8));
    }

    /**
     * Sets the memory accessor for special read/write operations.
     * @param accessor the custom MemoryAccess implementation
     */
    public final void setAccessor(MemoryAccess accessor)
    {
        // Stays in effect for every read and write until resetAccessor or another setAccessor
        // call.
        this.accessor = accessor;
    }

    /**
     * Gets the currently active memory accessor.
     * @return the MemoryAccess implementation being used
     */
    public final MemoryAccess getAccessor()
    {
        return this.accessor;
    }

}
