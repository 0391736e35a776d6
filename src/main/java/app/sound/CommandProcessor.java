/*
 * Runs a small command interpreter for display state. writeCommand takes a command byte and
 * restarts argument counting, writeParameter routes the bytes that follow by that command, and
 * ReadBufferHandler hands back the reply that command 0xE0 prepares in bufferB. Commands 0x0C to
 * 0x0F and 0x6B switch the display, 0x7n fills registers, and 0x47, 0x49 and 0x4B take arguments
 * for bufferQ, the cursor address, rows and a timer. Every change raises dirty; nothing here
 * clears it.
 */
package app.sound;

public final class CommandProcessor {

    private final static int QSIZE = 512;

    final byte[] bufferB = new byte[5];
    final byte[] bufferC = new byte[3];
    private byte bufferQ[] = new byte[1];
    private byte bufferR[] = new byte[3];
    /**
     * Ring of the last QSIZE command bytes; writeIndex wraps to 0 before a store would fall past
     * the end.
     */
    private byte history[] = new byte[QSIZE];

    private boolean flagT;
    boolean dirty;

    private byte lastCommand;
    int writeIndex;
    int readIndex;

    boolean cursorVisible;
    boolean displayOn;
    int expected;
    int argIndex;

    int columns;

    final byte registers[] = new byte[16];

    int rows;
    short cursorAddress;
    private short timer;

    final int[] colors = {
        0xFF000000, 0xFF0000FF, 0xFFFF0000, 0xFFFF00FF,
        0xFF00FF00, 0xFF00FFFF, 0xFFFFFF00, 0xFFFFFFFF
    };

    final StatusPort2 reader;
    final ReadBufferHandler readHandler;
    final VideoChip owner;

    public CommandProcessor(VideoChip owner) {
        super();
        this.owner = owner;
        this.reader = new StatusPort2(this);
        this.readHandler = new ReadBufferHandler(this);
    }

    public final void showCursor() {
        this.cursorVisible = true;
        this.dirty = true;
    }

    public final void hideCursor() {
        this.cursorVisible = false;
        this.dirty = true;
    }

    /**
     * Every command resets argIndex and readIndex, so parameters always count from the latest
     * command and any unread reply starts over.
     */
    public final void writeCommand(byte command) {
        if(this.writeIndex >= QSIZE) this.writeIndex = 0;
        this.history[this.writeIndex++] = command;
        this.lastCommand = command;
        this.readIndex = 0;
        this.argIndex = 0;
        switch (command) {
            // Prepares a five-byte reply for ReadBufferHandler; bytes 2 to 4 stay zero.
            case (byte)0xE0: {
                this.expected = 5;
                int i = 0;
                int n = 5;
                while (i < n) {
                    this.bufferB[i] = 0;
                    ++i;
                }
                // Returns cursorAddress in the packing that 0x49 accepts, shifted back down.
                // Example: cursorAddress 0x2468 gives 0x34, then 0x12.
                this.bufferB[0] = (byte)(this.cursorAddress >>> 1);
                this.bufferB[1] = (byte)(this.cursorAddress >>> 9);
                break;
            }
            // Commands 0x0D, 0x0F and 0x6B turn the display on, and 0x0C and 0x0E turn it off;
            // apart from these and 0xE0, a command only sets lastCommand and the history.
            case 0x0D:
            case 0x0F:
            case 0x6B: {
                this.displayOn = true;
                this.dirty = true;
                break;
            }
            case 0x0C:
            case 0x0E: {
                this.displayOn = false;
                this.dirty = true;
            }
        }
    }

    public final void setTextRows(int data) {
        this.rows = data;
        this.dirty = true;
    }

    public final void setCursorAddress(short data) {
        this.cursorAddress = data;
        this.dirty = true;
    }

    /**
     * Parameters are routed by the high nibble of the last command; only 0x7n and 0x4n use them,
     * and bytes after any other command are dropped.
     */
    public final void writeParameter(byte data) {
        byte command = this.lastCommand;
        switch (command & 240) {
            // Registers fill in sequence: below 0x7F the command itself advances, so after 0x72
            // three bytes go to registers 2, 3 and 4; at 0x7F every further byte overwrites
            // register 15.
            case 0x70: {
                this.registers[command & 15] = data;
                if (command < 127) {
                    ++this.lastCommand;
                }
                this.dirty = true;
                break;
            }

            case 0x40: {
                switch (command) {
                    case 0x47: {
                        // Only the first argument is kept; later ones are ignored.
                        if (this.argIndex <= 0) {
                            this.bufferQ[this.argIndex++] = data;
                            break;
                        }
                        break;
                    }

                    case 0x49: {
                        if (this.argIndex < 3) {
                            this.bufferR[this.argIndex++] = data;
                        }
                        // cursorAddress is rebuilt when the second byte arrives, with the low byte
                        // first. Example: 0x34 then 0x12 give (0x12 << 9) | (0x34 << 1) = 0x2468.
                        // A third byte is stored but changes nothing.
                        if (this.argIndex != 2) break;
                        this.cursorAddress = (short)((this.bufferR[1] & 255) << 9 | (this.bufferR[0] & 255) << 1);
                        break;
                    }

                    // Stores up to three arguments in bufferC, then acts on the count so far: the
                    // first sets cursor visibility from bit 7 and picks rows, and the second and
                    // third build the timer. A fourth or later byte is not stored, but it runs the
                    // third-argument step again with itself as data.
                    case 0x4B: {
                        if (this.argIndex < 3) {
                            this.bufferC[this.argIndex++] = data;
                        }

                        switch (this.argIndex) {
                            case 1: {
                                this.cursorVisible = (data & 128) != 0;
                                // The low five bits of the first argument choose rows; codes not
                                // listed leave rows unchanged.
                                switch (this.bufferC[0] & 31) {
                                    case 0x07:
                                    case 0x12: {
                                        this.rows = 25;
                                        break;
                                    }
                                    case 0x13:
                                    case 0x09:
                                    case 0x17: {
                                        this.rows = 20;
                                        break;
                                    }

                                    // Code 0x0F gives 30 rows when the owner's modeRegister2 is
                                    // active and 25 otherwise.
                                    case 0x0F: {
                                        if (this.owner.modeRegister2.active) {
                                            this.rows = 30;
                                            break;
                                        }
                                        this.rows = 25;
                                    }
                                    break;
                                }
                                break;
                            }
                            // Bits 4 to 0 become timer bits 12 to 8, keeping the low byte, and
                            // flagT is set when bit 5 is clear.
                            case 2: {
                                this.timer = (short)(this.timer & 255);
                                this.timer = (short)(this.timer | (data & 31) << 8);
                                this.flagT = (data & 32) == 0;
                                break;
                            }
                            // The top five bits become the timer's low bits, keeping the high
                            // byte. Example: a second argument of 0x05 and a third of 0xF8 give
                            // timer 0x051F.
                            case 3: {
                                this.timer = (short)(this.timer & 65280);
                                this.timer = (short)(this.timer | (data & 255) >>> 3);
                            }
                            break;
                        }
                    }

                    break;
                }
                // Raised for every 0x4n command, including those with no branch above.
                this.dirty = true;
            }
        }
    }

}
