/*
 * Turns the four bitplanes and the text VRAM into a 640-pixel-wide ARGB frame, and wires the
 * chip's ports and memory regions onto the bus. init resets the text and graphics controllers,
 * builds the 16-entry palette and sets the flag that enables drawing. attach maps the ports and
 * the five memory regions. renderFrame first paints the graphics layer from each plane's display
 * buffer, then draws changed text cells over it with glyphs from kanjiRom. tickFrame counts cycles
 * and reports when a frame is due, so init must run first to set its threshold.
 */
package app.sound;

import java.util.Arrays;
import app.memory.MemoryBus;
import app.memory.MemoryMap;
import app.memory.PortHandler;

/**
 * Video display unit: composes four bitplanes and a character overlay
 * into a 640-pixel-wide ARGB frame and maps its registers onto I/O ports.
 */
public final class VideoChip implements PortHandler {
    
    /**
     * Stored by init; tickFrame treats clockRate/60 cycles as one frame. Until init
     * runs it is 0, so every tickFrame call counts as a frame.
     */
    private int clockRate;
    
    /**
     * Graphics display controller; its display flag, start-address table and width registers drive
     * the bitplane pass of renderFrame.
     */
    public final DrawEngine graphicController = new DrawEngine(this);
    
    /**
     * Text display controller; its registers, cursor fields, zoom byte and color table drive the
     * text pass of renderFrame.
     */
    public final CommandProcessor textController = new CommandProcessor(this);
    
    /**
     * Text VRAM: code bytes start at offset 0 and attributes at offset 0x2000, and its per-cell
     * dirty flags decide which cells renderFrame redraws.
     */
    public final MemoryBank textVram = new MemoryBank(this);
    
    public final PlaneBuffer[] planes = new PlaneBuffer[4];
    
    {{
        // Each plane covers 32KB at its own base address. Instance initializers run in source
        // order, so the planes exist before planeMux below receives this array.
        planes[0] = new PlaneBuffer(this, 0, 0xa8000L);
        planes[1] = new PlaneBuffer(this, 1, 0xb0000L);
        planes[2] = new PlaneBuffer(this, 2, 0xb8000L);
        planes[3] = new PlaneBuffer(this, 3, 0xe0000L);
    }}
    
    public final ModeRegisterF1 modeRegister = new ModeRegisterF1(this);
    
    public final ModeRegisterF2 modeRegister2 = new ModeRegisterF2(this);
    
    /**
     * Red, green and blue tables of 16 entries each, filled by init and read for every pixel in
     * renderFrame; ports 0xa8 to 0xae write to it.
     */
    private AudioState palette = new AudioState();
    
    
    /**
     * Bit 5 is set by a tickFrame call that crosses a frame boundary and cleared by a call that
     * does not.
     */
    byte statusFlags;
    
    byte lastByte;
    
    int lineCounter;
    
    /**
     * Consumed by tickFrame, which returns true and clears this flag at the next frame boundary.
     */
    boolean frameReady;
    
    /**
     * Unless this is 0x11, renderFrame doubles the graphics pitch and line width; init sets it to
     * 0.
     */
    byte modeByte;
    
    /**
     * Cycles counted toward the next frame; whatever is left past a frame carries over to the next
     * one.
     */
    private int cycleAccumulator;
    
    /**
     * Glyph source for the text pass: its memory array is indexed by pattern address, and its
     * ports sit at 0xa1, 0xa3, 0xa5 and 0xa9.
     */
    public final ChipMemory kanjiRom;
    
    /**
     * The array it receives already holds all four planes; its two ports are mapped at 0x7c and
     * 0x7e.
     */
    public final ControllerBus planeMux = new ControllerBus(planes);
    
    private final IrqPort bankPort = new IrqPort(this);
    
    private final ChannelMaskWriter counterPort = new ChannelMaskWriter(this);
    
    private final ChannelSelectWriter mirrorPort = new ChannelSelectWriter(this);


    /**
     * The name goes to the ChipMemory that backs kanjiRom.
     */
    public VideoChip(String name) {
        this.kanjiRom = new ChipMemory(name);
    }


    @Override
    public boolean init(int clockRate) {
        // Kept for tickFrame, which divides it by 60 to get cycles per frame; for example, 4000000
        // gives 66666.
        this.clockRate = clockRate;

        // The text controller starts with display off, its indices at zero, an 80x25 layout and
        // the full-redraw flag set, so the first displayed frame repaints every cell.
        this.textController.writeIndex = 0;
        this.textController.readIndex = 0;
        this.textController.argIndex = 0;
        this.textController.displayOn = false;
        this.textController.dirty = true;
        this.textController.columns = 80;
        this.textController.rows = 25;
        
        // These defaults give the graphics pass a 40-byte line width and pitch (80 each after
        // renderFrame doubles them), a line repeat of 1 and a first area starting at address 0.
        this.graphicController.writeIndex = 0;
        this.graphicController.readPos = 0;
        this.graphicController.argPos = 0;
        {
            this.graphicController.displayOn = false;
            this.graphicController.dirtyFlags[1] = this.graphicController.dirtyFlags[0] = false;
            this.graphicController.bank = 0;
            this.graphicController.auxBuffer[0] = 0x01;
            this.graphicController.dataBuffer[0] = 0x00;
            this.graphicController.dataBuffer[1] = 0x00;
            this.graphicController.nameBuffer[1] = 0x27;
            this.graphicController.cmdBuffer[0] = 0x28;
        }

        // Clearing the frame flag and the cycle count makes the first frame start timing from this
        // call.
        this.frameReady = false;
        this.modeByte = (byte) 0x0;
        this.cycleAccumulator = 0;

        {
            // The arrays are new, so any entry the loops below skip stays 0.
            this.palette.red = new int[16];
            this.palette.green = new int[16];
            this.palette.blue = new int[16];
            this.palette.index = 0;
            this.palette.size = 16;
            // Index bit 0 drives blue, bit 1 red, bit 2 green. For
            // example, index 3 renders as 0xFFFF00FF.
            for (int i = 0; i < 8; i++) {
            	this.palette.blue[i] = (i&1) != 0 ? 0xFF : 0x00;
            	this.palette.red[i] = (i&2) != 0 ? 0xFF : 0x00;
            	this.palette.green[i] = (i&4) != 0 ? 0xFF : 0x00;
            }
            // Indices 9 to 15 use the same bit layout at 0xAA intensity; index 11, for example,
            // gives blue and red 0xAA and green 0.
            for (int i = 9; i < 16; i++) {
            	this.palette.blue[i] = (i&1)!=0 ? 0xAA : 0x00;
            	this.palette.red[i] = (i&2)!=0 ? 0xAA : 0x00;
            	this.palette.green[i] = (i&4)!=0 ? 0xAA : 0x00;
            }
        }
        // renderFrame writes nothing while this flag is false.
        this.modeRegister.flagE = true;
        
        return true;
    }

    @Override
    public boolean attach(MemoryBus bus, MemoryMap map) {
        // Each port address gets one device; the palette index and color tables take 0xa8 to 0xae,
        // and the glyph memory takes the odd ports 0xa1 to 0xa9.
        bus.mapPort(0x60, this.textController.reader);
        bus.mapPort(0x62, this.textController.readHandler);
        bus.mapPort(0x64, this.bankPort);
        bus.mapPort(0x68, this.modeRegister);
        bus.mapPort(0x6a, this.modeRegister2);
        bus.mapPort(0x7c, this.planeMux.portA);
        bus.mapPort(0x7e, this.planeMux.portB);
        bus.mapPort(0xa0, this.graphicController.scheduler);
        bus.mapPort(0xa1, this.kanjiRom.lowPort);
        bus.mapPort(0xa2, this.graphicController.dataPort);
        bus.mapPort(0xa3, this.kanjiRom.highPort);
        bus.mapPort(0xa4, this.counterPort);
        bus.mapPort(0xa5, this.kanjiRom.linePort);
        bus.mapPort(0xa6, this.mirrorPort);
        bus.mapPort(0xa8, this.palette.indexWriter);
        bus.mapPort(0xa9, this.kanjiRom.patternPort);
        bus.mapPort(0xaa, this.palette.greenWriter);
        bus.mapPort(0xac, this.palette.redWriter);
        bus.mapPort(0xae, this.palette.blueWriter);
        boolean b;
        // The text VRAM is mapped first, then the planes. Mapping stops at the first region that
        // mapRegion rejects with -1, and attach then returns false.
        b = map.mapRegion(this.textVram) != -1;
        if(b) for(int i=0; i<4; i++) {
            b = map.mapRegion(this.planes[i]) != -1;
            if(!b) break;
        }
        return b;
    }
    
    /**
     * Writes 640 ARGB values per output line into buffer: graphics lines up to drawHeight (at most
     * 400), then text glyphs over them. With init's 25 rows of 16 lines, the text pass also covers
     * 400 lines, so buffer must hold 640 x 400 values.
     */
    public final void renderFrame(int[] buffer) {
        if(this.modeRegister.flagE) {
            if(this.graphicController.displayOn) {
                // pitch is how far the plane address moves per source line, and ptn is how many
                // bytes of a line are shown. With init's values 0x28 and 0x27, both come out as
                // 40, then 80 once doubled.
                int pitch = this.graphicController.cmdBuffer[0] & 0xff;
                int ptn  = (this.graphicController.nameBuffer[1] & 0xfe) + 2;
                // A 10-bit line count built from two name-buffer bytes; 0, or anything over 400,
                // falls back to 400.
                int drawHeight = (this.graphicController.nameBuffer[6] & 0xff) | ((this.graphicController.nameBuffer[7] & 3) << 8);
                if(this.modeByte != 0x11) {
                    pitch <<=1;
                    ptn <<=1;
                }
                if(drawHeight == 0 || drawHeight > 400)
                    drawHeight = 400;
                // Capping the width at 80 bytes keeps a line within 640 pixels.
                if(ptn > 80)
                    ptn = 80;
                
                final int[] vram = buffer;
                // The display side of each plane, as selected by PlaneBuffer.setMode, not the
                // buffer that bus accesses use.
                final byte[] vram0 = this.planes[0].writeBuffer;
                final byte[] vram1 = this.planes[1].writeBuffer;
                final byte[] vram2 = this.planes[2].writeBuffer;
                final byte[] vram3 = this.planes[3].writeBuffer;
                int vramAddr = 0;
                int y = 0;
                // up to four display areas, each with its own start address and line count
                mainloop:
                for(int row=0; row<4; row++) {
                    // Each area takes four data bytes: a 14-bit word start address, doubled into a
                    // byte offset, and a 14-bit field that gives the line count when shifted right
                    // by 4, with 0 meaning 1024. For example, bytes 00 10 00 19 give start 0x2000
                    // and 0x1900 >>> 4 = 400 lines.
                    int ptn_addr = ((this.graphicController.dataBuffer[4*row+1] & 0x3f) << 8) | (this.graphicController.dataBuffer[4*row+0] & 0xff);
                    ptn_addr <<=1;
                    int ptn_count = ((this.graphicController.dataBuffer[4*row+3] & 0x3f) << 8) | (this.graphicController.dataBuffer[4*row+2] & 0xff);
                    ptn_count >>>=4;
                    if(ptn_count==0) ptn_count = 1024;
                    int lineRepeat;
                    // Bit 6 of the area's fourth byte turns repetition off; otherwise each source
                    // line is output auxBuffer[0] & 0x1f extra times.
                    if((this.graphicController.dataBuffer[4*row+3] & 0x40) != 0) {
                        lineRepeat = 0;
                    }
                    else {
                        lineRepeat = this.graphicController.auxBuffer[0] & 0x1f;
                    }
                    while(ptn_count-- > 0) {
                        int ptn_addr2 = ptn_addr;
                        // Each source line yields lineRepeat + 1 output lines. When repeating,
                        // only even y lines take plane data, and odd y lines either copy the line
                        // above (flag8) or are black.
                        for (int repeat = lineRepeat; repeat >= 0; --repeat) {
                            if(lineRepeat == 0 || (y&1) == 0) {
                                int col = 0;
                                int ptn_addr3 = ptn_addr;
                                for(;col<ptn; col++) {
                                    // One byte is fetched from every plane at the same address;
                                    // bit k of plane n supplies bit n of the color index for one
                                    // pixel.
                                    int _bits0Msb = vram0[ptn_addr3] & 0xff;
                                    int _bits1Msb = vram1[ptn_addr3] & 0xff;
                                    int _bits2Msb = vram2[ptn_addr3] & 0xff;
                                    int _bits3Msb = vram3[ptn_addr3] & 0xff;
                                    // Shifting right feeds bit 0 into the rightmost of the eight
                                    // pixels, so bit 7 lands leftmost. Plane 0 and plane 1 bytes
                                    // of 0x80, with the other planes 0, give color 3 in the left
                                    // pixel and 0 in the rest.
                                    for(int _p=7; _p>=0; _p--) {
                                        int c = (_bits0Msb & 1) | ((_bits1Msb & 1) << 1) | ((_bits2Msb & 1) << 2) | ((_bits3Msb & 1) << 3);
                                        // Alpha is always opaque.
                                        vram[vramAddr + _p] = 0xff000000 | (this.palette.red[c] << 16) | (this.palette.green[c] << 8) | (this.palette.blue[c]);
                                        _bits0Msb >>= 1;
                                        _bits1Msb >>= 1;
                                        _bits2Msb >>= 1;
                                        _bits3Msb >>= 1;
                                    }
                                    ptn_addr3++;
                                    // Plane addresses wrap within the 32KB buffers.
                                    ptn_addr3 &= 0x7fff;
                                    vramAddr+=8;
                                }
                                // Columns past the shown width are filled opaque black.
                                for(; col<80; col++) {
                                    Arrays.fill(vram, vramAddr, vramAddr+8, 0xff000000);
                                    vramAddr+=8;
                                }
                            }
                            else {
                                if(this.modeRegister.flag8) {
                                    for (int col = 0; col < 640; col++) {
                                        // Copies from 640 values back, which is the output line
                                        // drawn just before this one.
                                        vram[vramAddr + col] = vram[vramAddr + col - 640];
                                    }
                                }
                                else {
                                    Arrays.fill(vram, vramAddr, vramAddr+640, 0xff000000);
                                }
                                vramAddr+=640;
                            }
                            // The next source line starts pitch bytes further on, wrapped to 15
                            // bits; this is recomputed on every repeat but only taken once the
                            // repeats finish.
                            ptn_addr2 = ptn_addr + pitch & 0x7fff;
                            // Reaching drawHeight ends every area at once, even mid-repeat.
                            if(++y >= drawHeight) break mainloop;
                        }
                        ptn_addr = ptn_addr2;
                    }
                }
                // Lines the areas did not reach are black down to drawHeight.
                for(; y<drawHeight; y++) {
                    Arrays.fill(vram, vramAddr, vramAddr+640, 0xff000000);
                    vramAddr+=640;
                }
            }
            else {
                // With graphics off, the whole buffer goes black before any text is drawn.
                Arrays.fill(buffer, 0xff000000);
            }
            // The dirty flag marks every cell for redraw. Otherwise cursorVisible marks only the
            // cell at cursorAddress & 0x1fff.
            if(this.textController.displayOn) {
                if(this.textController.dirty) {
                    this.textController.owner.textVram.dirty=true;
                    Arrays.fill(this.textController.owner.textVram.dirtyPages,true);
                }
                else if(this.textController.cursorVisible) {
                    this.textController.owner.textVram.dirty=true;
                    this.textController.owner.textVram.dirtyPages[this.textController.cursorAddress & 0x1fff]=true;
                }
                {
                    // This clears the flag set just above; the loop below reads only the per-cell
                    // dirtyPages entries.
                    this.textController.owner.textVram.dirty = false;
                }
                
                final int width = this.textController.columns;
                final int rows = this.textController.rows;
                final int drawHeight;
                {
                    {
                        // Pixel lines per text row in the output: 20 when 20 rows are set, 16
                        // otherwise. Glyphs themselves always draw 16 lines.
                        drawHeight = rows == 20 ? 20 : 16;
                    }
                    
                }
                
                // Output lines per text row, one more than the cursor form's low five bits.
                int zoomY = (this.textController.bufferC[0x0] & 0x1f) + 1;
                int y = 0;
                for(int row=0; row<4 && y<rows; row++) {
                    // Text areas use the same four-byte layout as the graphics areas, read here
                    // from the text controller's registers.
                    int ptn_addr = ((this.textController.registers[4*row+1] & 0x3f) << 8) | (this.textController.registers[4*row+0] & 0xff);
                    ptn_addr <<= 1;
                    int ptn_height = ((this.textController.registers[4*row+3] & 0x3f) << 8) | (this.textController.registers[4*row+2] & 0xff);
                    ptn_height >>>= 4;
                    if(ptn_height == 0) ptn_height = 1024;
                    // The area's line count divided by zoomY gives its text rows; for example, 400
                    // lines with zoomY 16 gives 25 rows.
                    int ptn_repeat = ptn_height / zoomY;
                    int y_nextNameCol=0;
                    for(; ptn_repeat != 0 && y < rows; y++, ptn_repeat--) {
                        for(int col=0; col<width; col++) {
                            int ptn_addr2;
                            // At 80 columns each cell takes 2 bytes; any other width steps 4 bytes
                            // per column.
                            if(width == 80) {
                                ptn_addr2 = ptn_addr + (col << 1);
                            } else {
                                ptn_addr2 = ptn_addr + (col << 2);
                            }
                            // only cells marked as changed are redrawn
                            if(this.textController.owner.textVram.dirtyPages[ptn_addr2]) {
                                // Clearing the flag keeps this cell from being drawn again until
                                // something marks it changed.
                                this.textController.owner.textVram.dirtyPages[ptn_addr2] = false;
                                // The attribute byte sits 0x2000 bytes after the cell's code byte.
                                int colorCode = this.textController.owner.textVram.bytes[ptn_addr2 + 0x2000] & 0xff;
                                int ptn_shiftY;
                                int ptn_index;
                                int colBase;
                                boolean flipY;
                                boolean flipX;
                                boolean isHiCol0;
                                // With attribute bit 0 set, the two code bytes select the glyph
                                // and bits 5 to 7 index the color table. Bit 2 inverts the cell,
                                // bit 3 fills the last glyph line, and bit 4 (when modeBits bit 0
                                // is clear) adds bit 3 to every pattern byte.
                                if((colorCode & 0x1) != 0) {
                                    ptn_shiftY = this.textController.owner.textVram.bytes[ptn_addr2 + 0] & 0xff;
                                    ptn_index = this.textController.owner.textVram.bytes[ptn_addr2 + 1] & 0xff;
                                    colBase = this.textController.colors[colorCode >> 5];

                                    flipY = (colorCode & 0x4) != 0;
                                    flipX = (colorCode & 0x8) != 0;
                                    isHiCol0 = (colorCode & 0x10) != 0 && (this.textController.owner.modeRegister.modeBits & 0x1) == 0;
                                }
                                else {
                                    // With bit 0 clear, glyph 0x20 is drawn with colBase -1 (an
                                    // opaque all-ones pixel), and only bit 2 still applies.
                                    ptn_shiftY = 0x20;
                                    isHiCol0 = false;
                                    flipY = (colorCode & 0x4) != 0;
                                    flipX = false;
                                    colBase = -1;
                                    ptn_index = 0;
                                }
                                // The cursor cell is shown inverted while cursorVisible is set.
                                if (this.textController.cursorAddress == ptn_addr2 && this.textController.cursorVisible) {
                                    flipY = true;
                                }
                                int ptn_addr3;
                                // A second code byte of 0 means a single-byte glyph of 16 bytes at
                                // 0x800 + code * 16; code 0x41 gives 0xC10.
                                if(ptn_index == 0) {
                                    ptn_addr3 = (ptn_shiftY << 4) + 0x800;
                                    y_nextNameCol = 0;
                                } else {
                                    // two-byte code: the first cell takes the left half, the next the right half
                                    int ptn_index2;
                                    // y_nextNameCol carries from one drawn cell to the next. After
                                    // a left half it is set, so the following cell draws the right
                                    // half at 0x1810, using its own first byte minus 0x60 as the
                                    // row.
                                    if(y_nextNameCol == 0) {
                                        ptn_index2 = ptn_shiftY + 0x20;
                                        // Rows 0x29 to 0x2b, and row 0x40 with second byte 0x20,
                                        // take no right half in the next cell.
                                        if(0x29 <= ptn_index2 && ptn_index2 <= 0x2b) {
                                            ptn_addr3 = 0x1800;
                                            y_nextNameCol = 0;
                                        } else if(ptn_index2 == 0x40 && ptn_index == 0x20) {
                                            ptn_addr3 = 0x1800;
                                            y_nextNameCol = 0;
                                        } else {
                                            ptn_addr3 = 0x1800;
                                            y_nextNameCol = 1;
                                        }
                                    } else {
                                        ptn_index2 = ptn_shiftY - 0x60;
                                        ptn_addr3 = 0x1810;
                                        y_nextNameCol = 0;
                                    }
                                    // Glyphs are 32 bytes apart. First byte 0x21 and second byte
                                    // 0x30 give row 0x41 and address 0x1800 + (0x4130 << 5) =
                                    // 0x83E00.
                                    ptn_addr3 += ((ptn_index2 & 0x7F) << 8 | (ptn_index & 0x7F)) << 5;
                                }
                                
                                // Top-left pixel of the cell: y * drawHeight lines down and 8
                                // pixels per column. For example, y = 2, drawHeight 16 and col 5
                                // give 20520.
                                int vramAddr = y * drawHeight * 640 + (col << 3);
                                if(!flipY) {
                                    if(!flipX) {
                                        for(int line = 0; line < 16; line++) {
                                            // Only set bits paint; clear bits leave the graphics
                                            // pixel beneath unchanged.
                                            byte bits = (byte) (this.textController.owner.kanjiRom.memory[ptn_addr3 + line] | (isHiCol0 ? 8 : 0));
                                            for(int bit = 0; bit < 8; bit++) {
                                                if((bits & 0x80) != 0) {
                                                    buffer[vramAddr + bit] = colBase;
                                                }
                                                bits <<= 1;
                                            }
                                            vramAddr += 640;
                                        }
                                    }
                                    else {
                                        // Fifteen pattern lines are drawn, then the sixteenth is
                                        // painted solid.
                                        for(int line = 0; line < 15; line++) {
                                            byte bits = (byte) (this.textController.owner.kanjiRom.memory[ptn_addr3 + line] | (isHiCol0 ? 8 : 0));
                                            for(int bit = 0; bit < 8; bit++) {
                                                if((bits & 0x80) != 0) {
                                                    buffer[vramAddr + bit] = colBase;
                                                }
                                                bits <<= 1;
                                            }
                                            vramAddr += 640;
                                        }
                                        // the last line is filled completely
                                        for(int bit = 0; bit < 8; bit++) {
                                            buffer[vramAddr + bit] = colBase;
                                        }
                                    }
                                }
                                else {
                                    // inverted: background pixels take the color
                                    for(int line = 0; line < 16; line++) {
                                        byte bits = (byte) (this.textController.owner.kanjiRom.memory[ptn_addr3 + line] | (isHiCol0 ? 8 : 0));
                                        for(int bit = 0; bit < 8; bit++) {
                                            if((bits & 0x80) == 0) {
                                                buffer[vramAddr + bit] = colBase;
                                            }
                                            bits <<= 1;
                                        }
                                        vramAddr += 640;
                                    }
                                }
                            }
                        }
                        // Moves to the next text row: 0xa0 bytes, which is 80 two-byte cells.
                        ptn_addr += 0xa0;
                    }
                }
            }
        }
    }
    
    /**
     * Adds cycles; once a frame's worth (clockRate / 60) has built up, it subtracts one frame,
     * sets status bit 5, and returns true only if frameReady was set, clearing it. Only one frame
     * is subtracted per call, so a large count carries the rest into later calls.
     */
    public final boolean tickFrame(int cycles) {
        this.cycleAccumulator += cycles;
        if(this.cycleAccumulator >= this.clockRate/60) {
            this.cycleAccumulator -= this.clockRate/60;
                this.statusFlags |= 0x20;
            if(this.frameReady) {
                this.frameReady = false;
                return true;
            }
        }
        else {
                this.statusFlags &= 0xff ^ 0x20;
        }
        return false;
    }
}
