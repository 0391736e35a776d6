package app.sound;

/**
 * OR write — combines pixel data with the masked data using bitwise OR.
 */
final class OrWrite extends PixelWriter
{
    private DrawEngine owner;

    OrWrite(DrawEngine vdp)
    {
        super(vdp);
        owner = vdp;
    }

    /**
     * Only bits set in both data and mask are turned on; every other bit keeps its old value.
     */
    @Override
    final void drawPixel(MemoryAccess accessor, byte[] buf, int idx, byte data, byte mask)
    {
        data &= mask;
        byte old = accessor.readByte(buf, idx);
        accessor.writeByte(buf, idx, (byte) (old | data));
    }
}
