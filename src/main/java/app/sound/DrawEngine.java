/*
 * Turns a stream of command and parameter bytes into drawing state and plane writes. writeCommand
 * acts at once for display, header and bank commands, and writeParameter routes the following
 * bytes into the array chosen by the last command. A 0x68 or 0x6c command draws with whatever
 * earlier parameter commands left in cmdBuffer, param3, param8 and param11, so those must be sent
 * first. DataPort reads back header through readPos and readLimit.
 */
package app.sound;

/**
 * Holds the drawing command state: logs each command byte into a 0x200-byte ring, collects
 * argument bytes in writeParameter and draws stippled lines and arcs into one of four planes.
 */
public final class DrawEngine {

    /**
     * Single-bit masks indexed by bit position within a byte, most significant first: bitIdx 0 is
     * the leftmost pixel, mask 0x80.
     */
    private static final byte[] bitmaskTable = {
        (byte) 0x80, 0x40, 0x20, 0x10, 0x08, 0x04, 0x02, 0x01
    };

    /**
     * writeIndex is the next ring slot; readPos and readLimit form the header read cursor drained
     * by DataPort; argPos counts parameter bytes stored for the current command.
     */
    int writeIndex, readPos, readLimit, argPos;
    boolean displayOn;
    int busyCycles;

    /**
     * Low two bits of the last command matching (command & 0xe4) == 0x20; selects the plane writer
     * when planeMux is inactive.
     */
    byte bank;
    /**
     * Routes writeParameter; for 0x70 to 0x7e it is advanced by each parameter byte.
     */
    private byte lastCommand;

    final VideoChip console;
    private final PixelWriter directWriter, planeWriter0, planeWriter1, planeWriter2, planeWriter3;
    private byte[] buffer;

    /**
     * header is zeroed by 0xe0 for reading back; nameBuffer takes up to 8 bytes after 0x0e/0x0f,
     * auxBuffer 3 after 0x4b, and cmdBuffer one after 0x47, the drawing pitch.
     */
    final byte[] header, nameBuffer, auxBuffer, cmdBuffer;
    /**
     * Drawing parameters: param11 from 0x4c, param8 from 0x78 to 0x7f, param3 from 0x49, param1
     * from 0x46.
     */
    private byte[] param11, param8, param3, param1;
    final byte[] dataBuffer;
    final boolean[] dirtyFlags;
    final StatusReadPort scheduler;
    final DataPort dataPort;

    public DrawEngine(VideoChip console) {
        this.console = console;
        directWriter = new CopyWrite(this);
        planeWriter0 = new MaskWrite(this);
        planeWriter1 = new XorWrite(this);
        planeWriter2 = new ClearWrite(this);
        planeWriter3 = new OrWrite(this);
        buffer = new byte[0x200];
        header = new byte[5];
        nameBuffer = new byte[8];
        auxBuffer = new byte[3];
        cmdBuffer = new byte[1];
        param11 = new byte[11];
        param8 = new byte[8];
        param3 = new byte[3];
        param1 = new byte[1];
        dataBuffer = new byte[16];
        dirtyFlags = new boolean[2];
        scheduler = new StatusReadPort(this);
        dataPort = new DataPort(this);
    }

    public final void writeCommand(byte command) {
        // The wrap check runs before the store, so after slot 0x1ff is written the next command
        // goes to slot 0.
        if (writeIndex >= 0x200) {
            writeIndex = 0;
        }
        buffer[writeIndex++] = command;
        lastCommand = command;
        // Every new command restarts argument collection, so writeParameter fills its target array
        // from index 0 again.
        readPos = 0;
        argPos = 0;

        switch(command) {
            // 0x0c and 0x0e turn the display off, 0x0d, 0x0f and 0x6b turn it on; each marks both
            // dirty flags.
            case 0x0c:
            case 0x0e:
                displayOn = false;
                dirtyFlags[0] = dirtyFlags[1] = true;
                break;
            case 0x0d:
            case 0x0f:
            case 0x6b:
                displayOn = true;
                dirtyFlags[0] = dirtyFlags[1] = true;
                break;
            // Arms five zero bytes for DataPort to read back, starting from the readPos reset
            // above.
            case (byte) 0xe0:
                readLimit = 5;
                for (int index = 0; index < 5; index++) {
                    header[index] = 0;
                }
                break;
            case 0x68:
            case 0x6c:
            {
                // Pitch in bytes per line comes from the 0x47 parameter and is doubled unless
                // modeByte is 0x11, so 40 becomes 80.
                int pitch = cmdBuffer[0] & 0xff;

                if (console.modeByte != 0x11) {
                    pitch <<= 1;
                }

                // A zero pitch skips drawing, since the coordinate split below divides by pitch
                // >>> 1; busyCycles is still set.
                if (pitch == 0) {
                    System.err.println("pitch == 0");
                } else {
                    PixelWriter writer = null;

                    // The direct writer is used whenever planeMux is active; otherwise bank picks
                    // one of the four plane writers.
                    if (console.planeMux.active) {
                        writer = directWriter;
                    } else {
                        switch (bank) {
                            case 0:
                                writer = planeWriter0;
                                break;
                            case 1:
                                writer = planeWriter1;
                                break;
                            case 2:
                                writer = planeWriter2;
                                break;
                            case 3:
                                writer = planeWriter3;
                                break;
                        }
                    }

                    // In param11[0], bit 3 selects a line and bit 5 an arc; the low three bits
                    // give a direction from 0 to 7.
                    int bits = param11[0] & 0xf8;
                    int direction = param11[0] & 7;
                    // origin is a little-endian word address from param3[0..1]; the high nibble of
                    // param3[2] gives the start bit within that word, 0 to 15.
                    int origin = (param3[1] & 0xff) << 8 | param3[0] & 0xff;
                    int fracBits = (param3[2] & 0xf0) >> 4;
                    int pattern = (param8[1] & 0xff) << 8 | param8[0] & 0xff;

                    MemoryAccess accessor;
                    byte[] data;
                    // Each line holds pitch/2 words of 16 pixels. Example: pitch 80 and origin
                    // 0x4123 give word 291, so px = (291 % 40) * 16 + fracBits = 176 + fracBits
                    // and py = 291 / 40 = 7.
                    int px = (((origin & 0x3fff) % (pitch >>> 1)) << 4) + fracBits;
                    int py = (origin & 0x3fff) / (pitch >>> 1);

                    // The top two bits of origin pick the plane: below 0x4000 uses planes[3], then
                    // planes[0], [1] and [2] in turn; the low 14 bits address within it.
                    if (origin < 0x4000) {
                        accessor = console.planes[3].getAccessor();
                        data = console.planes[3].readBuffer;
                    } else if (origin < 0x8000) {
                        accessor = console.planes[0].getAccessor();
                        data = console.planes[0].readBuffer;
                    } else if (origin < 0xc000) {
                        accessor = console.planes[1].getAccessor();
                        data = console.planes[1].readBuffer;
                    } else {
                        accessor = console.planes[2].getAccessor();
                        data = console.planes[2].readBuffer;
                    }

                    // Words become byte offsets, and a start bit above 7 lies in the word's second
                    // byte: fracBits 10 gives byteOff + 1 and bitIdx 2.
                    int byteOff = (origin & 0x3fff) << 1;
                    int linebytes = pitch;
                    if (fracBits > 7) {
                        byteOff++;
                    }
                    int bitIdx = fracBits & 7;

                    if ((bits & 8) != 0) {  // Line
                        // Two 14-bit lengths from param11[1..2] and param11[7..8], the second
                        // halved.
                        int m = (param11[2] & 0x3f) << 8 | param11[1] & 0xff;
                        int n = ((param11[8] & 0x3f) << 8 | param11[7] & 0xff) >>> 1;
                        int Nx, Ny;
                        int mn;

                        // Directions 1, 2, 5 and 6 swap them, so afterwards n is the horizontal
                        // extent and m the vertical one, matching ex and ey below.
                        switch (direction) {
                            case 0:
                            case 3:
                            case 4:
                            case 7:
                                break;
                            default:
                                mn = m;
                                m = n;
                                n = mn;
                                break;
                        }

                        // Ny is the sign of horizontal steps and Nx the sign of vertical ones, as
                        // the loops apply them.
                        switch (direction) {
                            case 0:
                            case 1:
                                Nx = 1;
                                Ny = 1;
                                break;
                            case 2:
                            case 3:
                                Nx = -1;
                                Ny = 1;
                                break;
                            case 4:
                            case 5:
                                Nx = -1;
                                Ny = -1;
                                break;
                            default:
                                Nx = 1;
                                Ny = -1;
                                break;
                        }

                        int ex = px + n * Ny;
                        int ey = py + m * Nx;
                        int stipleIdx = 0;

                        // Mostly horizontal: one pixel step per iteration, plus a line step
                        // whenever the error d is below m. Example n = 4, m = 2: d starts at 2,
                        // and line steps happen on the 2nd and 4th iterations.
                        if (n > m) {
                            int d = n >>> 1;

                            while (px != ex) {
                                // The pattern is consumed from bit 15 down, one bit per pixel,
                                // restarting after 16; a clear bit writes 0 under the same mask.
                                if (((0x8000 >>> stipleIdx++) & pattern) != 0) {
                                    writer.drawPixel(accessor, data, byteOff, bitmaskTable[bitIdx], bitmaskTable[bitIdx]);
                                } else {
                                    writer.drawPixel(accessor, data, byteOff, (byte) 0x00, bitmaskTable[bitIdx]);
                                }

                                if (stipleIdx == 16) {
                                    stipleIdx = 0;
                                }

                                px += Ny;
                                bitIdx += Ny;
                                if (bitIdx == 8) {
                                    byteOff++;
                                    bitIdx = 0;
                                } else if (bitIdx < 0) {
                                    byteOff--;
                                    bitIdx = 7;
                                }

                                if (d < m) {
                                    d += n;
                                    byteOff += (linebytes * Nx);
                                }
                                d -= m;
                            }
                        } else {
                            // Mostly vertical: the same scheme with the roles swapped, one line
                            // per iteration and a pixel step whenever d is below n.
                            int d = m >>> 1;

                            while (py != ey) {
                                if (((0x8000 >>> stipleIdx++) & pattern) != 0) {
                                    writer.drawPixel(accessor, data, byteOff, bitmaskTable[bitIdx], bitmaskTable[bitIdx]);
                                } else {
                                    writer.drawPixel(accessor, data, byteOff, (byte) 0x00, bitmaskTable[bitIdx]);
                                }

                                if (stipleIdx == 16) {
                                    stipleIdx = 0;
                                }

                                py += Nx;
                                byteOff += (linebytes * Nx);

                                if (d < n) {
                                    d += m;
                                    bitIdx += Ny;
                                    if (bitIdx == 8) {
                                        byteOff++;
                                        bitIdx = 0;
                                    } else if (bitIdx < 0) {
                                        byteOff--;
                                        bitIdx = 7;
                                    }
                                }
                                d -= n;
                            }
                        }

                        // The loops stop before the end point, which is drawn here with the
                        // current pattern bit without consuming it.
                        if (((0x8000 >>> stipleIdx) & pattern) != 0) {
                            writer.drawPixel(accessor, data, byteOff, bitmaskTable[bitIdx], bitmaskTable[bitIdx]);
                        } else {
                            writer.drawPixel(accessor, data, byteOff, (byte) 0x00, bitmaskTable[bitIdx]);
                        }

                    } else if ((bits & 0x20) != 0) {    // Circle
                        // Radius taken from param11[3..4] (D) plus one. offset
                        // is the number of leading points left undrawn.
                        int length = (((param11[4] & 0x3f) << 8) | (param11[3] & 0xff)) + 1;
                        int offset = ((param11[10] & 0x3f) << 8) | (param11[9] & 0xff);
                        // Midpoint decision value 3 - 2r with r = length, so length 5 gives -7.
                        int d = 3 + ((-(length)) << 1);
                        int x, y, stipleIndex = 0;

                        // Shifting px or py by the radius places the centre so that at i = 0 the
                        // point computed below is the origin itself.
                        switch (direction) {
                            case 0:
                            case 3:
                                px += length;
                                break;
                            case 1:
                            case 6:
                                py += length;
                                break;
                            case 2:
                            case 5:
                                py -= length;
                                break;
                            default:
                                px -= length;
                                break;
                        }

                        // i advances one step along the arc while length, the other coordinate,
                        // shrinks; the loop ends once i passes it, covering one octant.
                        for (int i = 0; length >= i; ++i) {
                            switch (direction) {
                                case 0:
                                    x = px - length;
                                    y = py + i;
                                    break;
                                case 1:
                                    x = px + i;
                                    y = py - length;
                                    break;
                                case 2:
                                    x = px + i;
                                    y = py + length;
                                    break;
                                case 3:
                                    x = px - length;
                                    y = py - i;
                                    break;
                                case 4:
                                    x = px + length;
                                    y = py - i;
                                    break;
                                case 5:
                                    x = px - i;
                                    y = py + length;
                                    break;
                                case 6:
                                    x = px - i;
                                    y = py - length;
                                    break;
                                default:
                                    x = px + length;
                                    y = py + i;
                                    break;
                            }

                            // Skipped points consume no pattern bits.
                            if (offset != 0) {
                                offset--;
                            } else {
                                // Each point's offset is rebuilt from x and y at eight pixels per
                                // byte: pitch 80, x 176 and y 7 give byte 582, bit 0.
                                byteOff = y * pitch + (x >> 3);
                                bitIdx = x & 7;

                                if (((0x8000 >>> stipleIndex++) & pattern) != 0) {
                                    writer.drawPixel(accessor,  data,  byteOff, bitmaskTable[bitIdx], bitmaskTable[bitIdx]);
                                } else {
                                    writer.drawPixel(accessor, data, byteOff, (byte) 0x00, bitmaskTable[bitIdx]);
                                }
                                if (stipleIndex == 16) {
                                    stipleIndex = 0;
                                }
                            }

                            // When d is not negative the radius coordinate steps in by one, so
                            // with the next line d grows by 4(i - r) + 10, else by 4i + 6. Example
                            // r = 5: d goes -7, -1, 9, 7, 13, and length drops at i = 2 and i = 3,
                            // ending the loop after four points.
                            if (d >= 0) {
                                --length;
                                d -= (length << 2);
                            }

                            d += ((i + 1) << 2) + 2;
                        }
                    } else {
                        // With neither bit 3 nor bit 5 set in param11[0], nothing is drawn, though
                        // busyCycles is still set.
                        System.err.println(String.format("GDC.slave.draw(): Unsupported command 0x%02x", bits));
                    }
                }
                busyCycles = 20;
                break;
            }
            default:
                // Other commands only affect bank: 0x23 selects bank 3 and 0x38 bank 0; the rest
                // are logged in the ring and otherwise ignored.
                if ((command & 0xe4) == 0x20) {
                    bank = (byte) (command & 3);
                }
                break;
        }
    }

    public final void writeParameter(byte data) {
        // Bytes are routed by the most recent command, so each parameter group must follow its own
        // command byte.
        byte command = lastCommand;

        switch (command & 0xf0) {
            case 0x00:
                // Bytes past the eighth are dropped, but every 0x0X parameter still marks both
                // dirty flags.
                if ((command == 0x0e || command == 0x0f) && argPos < 8) {
                    nameBuffer[argPos++] = data;
                }
                dirtyFlags[0] = dirtyFlags[1] = true;
                break;
            case 0x40:
                switch (command) {
                    case 0x46:
                        // 0x46 and 0x47 keep only their first byte; the 0x47 value is the pitch
                        // read by the draw commands.
                        if (argPos <= 0) param1[argPos++] = data;
                        break;
                    case 0x47:
                        if (argPos <= 0) cmdBuffer[argPos++] = data;
                        dirtyFlags[0] = dirtyFlags[1] = true;
                        break;
                    case 0x49:
                        // Bytes in order: origin low, origin high, then the start bit in the high
                        // nibble.
                        if (argPos < 3) param3[argPos++] = data;
                        break;
                    case 0x4b:
                        if (argPos < 3) auxBuffer[argPos++] = data;
                        dirtyFlags[0] = dirtyFlags[1] = true;
                        break;
                    case 0x4c:
                        // Layout used by the draw: [0] type and direction, [1..2] and [7..8] line
                        // lengths, [3..4] arc radius, [9..10] arc skip count.
                        if (argPos < 11) param11[argPos++] = data;
                        break;
                }
                break;
            case 0x70:
                // No argPos here: the command itself is the slot and advances after each byte,
                // stopping at 0x7f. Example: after 0x78, two bytes fill param8[0] and param8[1],
                // the low and high halves of the stipple pattern.
                if (command >= 0x78) {
                    param8[command & 7] = data;
                }
                dataBuffer[command & 0x0f] = data;
                if (command < 0x7f) {
                    lastCommand++;
                }
                dirtyFlags[0] = dirtyFlags[1] = true;
                break;
        }
    }

}
