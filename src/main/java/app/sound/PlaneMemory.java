package app.sound;

/**
 * Plane accessor: reads compare each enabled plane with its reference value,
 * writes store the reference value into every enabled plane.
 */
public final class PlaneMemory extends MemoryAccess
{
    /** Owning plane controller */
    private ControllerBus owner;

    /**
     * Constructor for PlaneMemory class.
     * @param vdp The ControllerBus instance to associate with this accessor.
     */
    public PlaneMemory(ControllerBus vdp) {
        this.owner = vdp;
    }

    /**
     * Reads a byte whose bits are set where all enabled planes match their reference values.
     */
    @Override
    public final byte readByte(byte[] buf, int idx)
    {
        // A result bit is 1 only where every enabled plane's byte matches that plane's reference
        // bit. With no plane enabled the result is 0xFF.
        byte v = (byte) -1;
        for(int i=0; i<4; i++)
        {
            if(this.owner.enabledLines[i])
                v &= ~(this.owner.pads[i].readBuffer[idx] ^ this.owner.lineValues[i]);
        }
        return v;
    }


    /**
     * Writes the reference value of each enabled plane at the specified index.
     *
     * @param buf The byte array (not used).
     * @param idx The index.
     * @param v   The value (not used).
     */
    @Override
    public final void writeByte(byte[] buf, int idx, byte v)
    {
        // Both buf and v are ignored. Each enabled plane's readBuffer receives its reference
        // value, and nothing is written if no plane is enabled.
        for(int i=0; i<4; i++)
        {
            if(this.owner.enabledLines[i])
                this.owner.pads[i].readBuffer[idx] = this.owner.lineValues[i];
        }
    }
}
