package app.sound;

/**
 * Copy write — overwrites pixel data with the given data.
 */
final class CopyWrite extends PixelWriter
{
    private DrawEngine owner;

    CopyWrite(DrawEngine vdp)
    {
        super(vdp);
        owner = vdp;
    }

    /**
     * The mask is ignored and all eight bits are replaced by data.
     */
    @Override
    final void drawPixel(MemoryAccess accessor, byte[] buf, int idx, byte data, byte mask)
    {
        accessor.writeByte(buf, idx, data);
    }
}
