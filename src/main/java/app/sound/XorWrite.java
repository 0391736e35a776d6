package app.sound;

/**
 * XOR write — combines pixel data with the masked data using bitwise XOR.
 */
final class XorWrite extends PixelWriter
{
    private DrawEngine owner;

    XorWrite(DrawEngine vdp)
    {
        super(vdp);
        owner = vdp;
    }

    /**
     * Bits set in both data and mask are toggled. For example, old 0xAA, data 0xFF and mask 0x0F
     * give 0xA5.
     */
    @Override
    final void drawPixel(MemoryAccess accessor, byte[] buf, int idx, byte data, byte mask)
    {
        data &= mask;
        byte old = accessor.readByte(buf, idx);
        accessor.writeByte(buf, idx, (byte) (old ^ data));
    }
}
