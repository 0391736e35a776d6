/*
 * Base for per-pixel combine strategies; DrawEngine picks one per draw and calls drawPixel.
 */
package app.sound;

abstract class PixelWriter {

    private DrawEngine unit;

    PixelWriter(DrawEngine unit) {
        this.unit = unit;
    }

    abstract void drawPixel(MemoryAccess accessor, byte[] data, int offset, byte bitmask, byte px);

}
