package app.sound;

/**
 * Clear write — clears the pixel bits that are set in the masked data.
 */
final class ClearWrite extends PixelWriter
{
    private DrawEngine owner;

    ClearWrite(DrawEngine vdp)
    {
        super(vdp);
        owner = vdp;
    }

    /**
     * Bits set in both data and mask are cleared. For example, old 0xFF, data 0x0F and mask 0x03
     * give 0xFC.
     */
    @Override
    final void drawPixel(MemoryAccess accessor, byte[] buf, int idx, byte data, byte mask)
    {
        data &= mask;
        byte old = accessor.readByte(buf, idx);
        accessor.writeByte(buf, idx, (byte) (old & ~data));
    }
}
