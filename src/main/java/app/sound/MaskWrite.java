package app.sound;

/**
 * Mask write — writes the data bits selected by the mask and keeps the other bits.
 */
final class MaskWrite extends PixelWriter
{
    private DrawEngine owner;

    MaskWrite(DrawEngine vdp)
    {
        super(vdp);
        owner = vdp;
    }

    /**
     * Bits outside the mask keep their old value. For example, old 0xF0, data 0x0F and mask 0x3C
     * give 0xCC.
     */
    @Override
    final void drawPixel(MemoryAccess accessor, byte[] buf, int idx, byte data, byte mask)
    {
        data &= mask;
        byte old = accessor.readByte(buf, idx);
        accessor.writeByte(buf, idx, (byte) ((old & ~mask) | data));
    }
}
