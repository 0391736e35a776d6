/*
 * Serves the text-display functions of INT 18h, chosen by AH, by driving the text controller, the
 * mode register and the kanji ROM under machine.video. It keeps two bytes of state in guest
 * memory, one at cursorAddress and a mode byte at modeAddress; initCursorState seeds them, and
 * functions 0x0a, 0x0b and 0x1b update or return the mode byte. Functions 0x14 and 0x1a move glyph
 * patterns between the kanji ROM and a caller buffer at offset CX in segment BX, by loading ES
 * with BX and restoring the saved ES afterwards. Unknown functions are logged and otherwise
 * ignored.
 */
package app.bios;

import emu.cpu.CpuException;
import java.util.Arrays;

public final class CrtBios {

    private static int cursorAddress = 0x53b;
    private static int modeAddress = 0x53c;

    private final Machine machine;

    public CrtBios(Machine machine) {
        this.machine = machine;
    }

    public final void initCursorState() throws CpuException {
        // 15 equals the value that the 25-line branch of function 0x0a writes here.
        machine.cpu.writeByte((long) cursorAddress, (byte) 15);
        // The mode byte starts as 0x80; function 0x0a replaces only its low five bits, so bit 7
        // survives later mode changes.
        machine.cpu.writeByte((long) modeAddress, (byte) -128);
    }

    /**
     * Handles INT 18H interrupt calls.
     *
     * @param ax AX register value
     */
    public final void handleInt18h(int ax) throws CpuException {
        switch (ax & 0xff00) {
            case 0x0a00: {
                byte b = machine.cpu.readByte((long) modeAddress);
                // Bit 0 of AL selects 20 or 25 rows; each branch sets the row count, sends one
                // command with three parameters and stores the first parameter's value at
                // cursorAddress.
                if ((ax & 0x01) != 0) {
                    // Entering 20-line mode
                    machine.video.textController.setTextRows(0x14);
                    machine.video.textController.writeCommand((byte) 0x4b);
                    machine.video.textController.writeParameter((byte) 0x13);
                    machine.video.textController.writeParameter((byte) 0x00);
                    machine.video.textController.writeParameter((byte) 0x9b);
                    machine.cpu.writeByte((long) cursorAddress, (byte) 0x13);
                } else {
                    // Entering 25-line mode
                    machine.video.textController.setTextRows(0x19);
                    machine.video.textController.writeCommand((byte) 0x4b);
                    machine.video.textController.writeParameter((byte) 0x0f);
                    machine.video.textController.writeParameter((byte) 0x00);
                    machine.video.textController.writeParameter((byte) 0x7b);
                    machine.cpu.writeByte((long) cursorAddress, (byte) 0x0f);
                }

                // Bits 1, 2 and 3 of AL each pick one of two values written in order to the mode
                // register: 0x05/0x04, 0x01/0x00 and 0x0b/0x0a. For AL = 0x0a the writes are 0x05,
                // 0x00, 0x0b.
                int c = (ax & 0x02) != 0 ? 0x05 : 0x04;
                machine.video.modeRegister.write((byte) c);

                c = (ax & 0x04) != 0 ? 0x01 : 0x00;
                machine.video.modeRegister.write((byte) c);

                c = (ax & 0x08) != 0 ? 0x0b : 0x0a;
                machine.video.modeRegister.write((byte) c);

                // The upper three bits of the stored byte are kept and the low five are taken from
                // AL, e.g. stored 0x80 with AL = 0x0b gives 0x8b.
                machine.cpu.writeByte((long) modeAddress, (byte) (b & ~0x1f | (ax & 0x1f)));
            }
            break;

            case 0x0b00: {
                // AL returns the mode byte kept by functions 0x0a and 0x1b.
                machine.cpu.registers[0].setLow(machine.cpu.readByte((long) modeAddress));
            }
            break;

            case 0x0c00: {
                machine.video.textController.writeCommand((byte) 0x0d);
            }
            break;

            case 0x0d00: {
                machine.video.textController.writeCommand((byte) 0x0c);
            }
            break;

            case 0x0e00: {
                System.out.println("CRTBIOS.int18h(SetStartAddress)");

                // DX is halved before it goes to the controller; DX = 0x0a00 gives 0x0500, sent as
                // parameters 0x00 and 0x05. The second parameter is masked to four bits, so values
                // of 0x1000 and above lose their high bits.
                final int startAddress = machine.cpu.registers[2].getWordUnsigned() >> 1;

                // Start address, followed by zeroed parameters
                machine.video.textController.writeCommand((byte) 0x70);
                machine.video.textController.writeParameter((byte) startAddress);
                machine.video.textController.writeParameter((byte) ((startAddress >> 8) & 0x0f));

                machine.video.textController.writeParameter((byte) 0);
                machine.video.textController.writeParameter((byte) 0);

                machine.video.textController.writeParameter((byte) 0);
                machine.video.textController.writeParameter((byte) 0);

                machine.video.textController.writeParameter((byte) 0);
                machine.video.textController.writeParameter((byte) 0);
            }
            break;

            case 0x1100: {
                machine.video.textController.showCursor();
            }
            break;

            case 0x1200: {
                machine.video.textController.hideCursor();
            }
            break;

            case 0x1300: {
                // DX is passed to the controller unchanged, without the halving used by function
                // 0x0e.
                machine.video.textController.setCursorAddress(machine.cpu.registers[2].getWord());
            }
            break;

            case 0x1400: {
                // ES is saved because loadEs(bx) replaces it so that writeSegmentByte(0, ...)
                // targets the caller's buffer.
                short es = machine.cpu.segments[0].getValue();
                short bx = machine.cpu.registers[3].getWord();
                int cx = machine.cpu.registers[1].getWordUnsigned();

                int codeHigh = machine.cpu.registers[2].getHighUnsigned();
                int codeLow = machine.cpu.registers[2].getLowUnsigned();

                // segment
                machine.cpu.loadEs(bx);

                // The branch is chosen by DH. Each branch first writes two header bytes at CX and
                // CX+1; any pattern follows from CX+2. For DH = 0 only the header 0x01, 0x01 is
                // written and no pattern is read.
                if (codeHigh == 0x00) {
                    // 1-byte code
                    System.err.println(String.format("read 6x7 font (code=0x%02x%02x)", (codeHigh & 0xff), (codeLow & 0xff)));
                    machine.video.kanjiRom.setCodeHigh((byte) codeHigh);
                    machine.video.kanjiRom.setCodeLow((byte) 0);
                    machine.cpu.writeSegmentByte(0, cx + 0, (byte) (0x01));
                    machine.cpu.writeSegmentByte(0, cx + 1, (byte) (0x01));
                } else if (codeHigh == 0x80) {
                    // DL, not DH, becomes the ROM high code here, and 16 pattern bytes follow the
                    // 0x02, 0x01 header.
                    machine.video.kanjiRom.setCodeHigh((byte) codeLow);
                    machine.video.kanjiRom.setCodeLow((byte) 0);
                    machine.cpu.writeSegmentByte(0, cx + 0, (byte) (0x02));
                    machine.cpu.writeSegmentByte(0, cx + 1, (byte) (0x01));

                    cx += 2;
                    for (int p = 0; p < 16; p++) {
                        machine.cpu.writeSegmentByte(0, cx + p, machine.video.kanjiRom.readPattern(p));
                    }
                } else if (41 <= codeHigh && codeHigh <= 43) {
                    // The ROM high code is codeHigh minus 0x20, so 0x30 becomes 0x10; the last branch
                    // does the same.
                    machine.video.kanjiRom.setCodeHigh((byte) (codeHigh - 0x20));
                    machine.video.kanjiRom.setCodeLow((byte) codeLow);

                    machine.cpu.writeSegmentByte(0, cx + 0, (byte) (0x02));
                    machine.cpu.writeSegmentByte(0, cx + 1, (byte) (0x01));
                    cx += 2;
                    machine.video.kanjiRom.setHalf((byte) 0x20);
                    for (int p = 0; p < 16; p++) {
                        machine.cpu.writeSegmentByte(0, cx + p, machine.video.kanjiRom.readPattern(p));
                    }
                } else {
                    // Any DH not matched above, including values below 41 other than 0, takes this
                    // 2-byte path.
                    machine.video.kanjiRom.setCodeHigh((byte) (codeHigh - 0x20));
                    machine.video.kanjiRom.setCodeLow((byte) codeLow);

                    // 2-byte code
                    machine.cpu.writeSegmentByte(0, cx + 0, (byte) (0x02));
                    machine.cpu.writeSegmentByte(0, cx + 1, (byte) (0x02));
                    cx += 2;

                    machine.video.kanjiRom.setHalf((byte) 0x20);
                    for (int p = 0; p < 16; p++) {
                        // The buffer is interleaved: the half-0x20 pattern fills even offsets
                        // CX+2, CX+4, …, and after cx++ below the half-0x00 pattern fills the odd
                        // offsets CX+3, CX+5, …, 32 bytes in all.
                        machine.cpu.writeSegmentByte(0, cx + p + p, machine.video.kanjiRom.readPattern(p));
                    }

                    cx++;
                    machine.video.kanjiRom.setHalf((byte) 0x00);
                    for (int p = 0; p < 16; p++) {
                        machine.cpu.writeSegmentByte(0, cx + p + p, machine.video.kanjiRom.readPattern(p));
                    }
                }

                // restore segment
                machine.cpu.loadEs(es);

            }
            break;

            case 0x1600: {
                System.out.println("CRTBIOS.int18h(InitTextVRAM)");

                // Fill the text VRAM with specified character
                final byte c = machine.cpu.registers[2].getLow();
                // AH supplies the attribute fill value.
                final byte a = machine.cpu.registers[2].getHigh();

                // Low byte of register #2 fills the code bytes of 0x0000-0x1fff, whose high bytes are
                // zeroed, and high byte fills 0x2000-0x3fdf; bytes from 0x3fe0 on are left as they were.
                Arrays.fill(machine.video.textVram.data, 0x0000, 0x2000, c);
                for (int i = 1; i < 0x2000; i += 2) machine.video.textVram.data[i] = 0;
                Arrays.fill(machine.video.textVram.data, 0x2000, 0x3fe0, a);
            }
            break;

            case 0x1700: {
                // Beep on and off are only logged; no sound state changes.
                System.err.println("CRTBIOS.int18h(BeepON)");
            }
            break;

            case 0x1800: {
                System.err.println("CRTBIOS.int18h(BeepOFF)");
            }
            break;

            case 0x1a00: {
                short es = machine.cpu.segments[0].getValue();
                short bx = machine.cpu.registers[3].getWord();
                int cx = machine.cpu.registers[1].getWordUnsigned();

                int dx = machine.cpu.registers[2].getWordUnsigned();

                // Only DX in 0x7601-0x7680 or 0x7701-0x7780 is accepted. The early break happens
                // before loadEs, so ES needs no restoring on this path.
                if (!(0x7601 <= dx && dx <= 0x7680) && !(0x7701 <= dx && dx <= 0x7780)) {
                    System.err.println(String.format("invalid character code 0x%04x", dx));
                    break;
                }

                int codeHigh = (dx >> 8) & 0xff;
                int codeLow = dx & 0xff;

                // User-defined 2-byte string
                machine.video.kanjiRom.setCodeHigh((byte) (codeHigh - 0x20));
                machine.video.kanjiRom.setCodeLow((byte) codeLow);

                // segment
                machine.cpu.loadEs(bx);

                // The two header bytes at CX are skipped, and the same interleaved layout that
                // function 0x14 writes for 2-byte codes is read back: even offsets into half 0x20,
                // odd offsets into half 0x00.
                cx += 2;
                machine.video.kanjiRom.setHalf((byte) 0x20);
                for (int k = 0; k < 16; k++) {
                    machine.video.kanjiRom.writePattern(k, machine.cpu.readSegmentByte(0, cx + k + k));
                }

                cx++;
                machine.video.kanjiRom.setHalf((byte) 0x00);
                for (int k = 0; k < 16; k++) {
                    machine.video.kanjiRom.writePattern(k, machine.cpu.readSegmentByte(0, cx + k + k));
                }

                // restore segment
                machine.cpu.loadEs(es);
            }
            break;

            case 0x1b00: {
                byte modeValue = machine.cpu.readByte((long) modeAddress);
                byte c;

                // Bit 0 of AL picks the same 0x0b/0x0a pair as bit 3 in function 0x0a and mirrors
                // the choice into bit 3 of the mode byte, so function 0x0b reports it.
                if ((ax & 0x01) != 0) {
                    c = 0x0b;
                    modeValue |= 0x08;
                } else {
                    c = 0x0a;
                    modeValue &= ~0x08;
                }

                machine.video.modeRegister.write((byte) c);
                machine.cpu.writeByte((long) modeAddress, modeValue);
            }
            break;

            default:
                // Unknown functions leave registers and flags untouched.
                System.err.println(String.format("CRTBIOS.int18h(AX=0x%04x)", ax));
                break;
        }
    }
}
