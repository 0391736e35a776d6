package app.sound;

/**
 * Base memory accessor for direct read/write operations.
 * Provides simple byte array access without special processing.
 * Subclasses override for specialized behavior.
 */
public class MemoryAccess
{

    /**
     * Constructor for MemoryAccess class.
     */
    public MemoryAccess()
    {
    }

    /**
     * Reads a byte value from the given byte array at the specified index.
     *
     * @param buf The byte array to read from.
     * @param idx The index of the byte to read.
     * @return The byte value read from the array.
     */
    public byte readByte(byte[] buf, int idx)
    {
        // An index outside buf throws ArrayIndexOutOfBoundsException.
        return buf[idx];
    }

    /**
     * Writes a byte value to the specified buffer at the given index.
     * @param buf The byte array to write to.
     * @param idx The index in the byte array.
     * @param v The byte value to write.
     */
    public void writeByte(byte[] buf, int idx, byte v)
    {
        // Subclasses may read, combine or ignore v; this base version simply stores it.
        buf[idx] = v;
    }
}
