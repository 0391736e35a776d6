/*
 * Queues keyboard scan codes for the emulated machine. putKey translates a host key through
 * scanTable and queues it only when the key's pressed state changes; readKey takes codes off in
 * order, and hasPending reports whether any remain. The ring, its two indexes and the pressed
 * flags are read and changed only under lock. keyD holds the code shown at port 0x41 and keyB the
 * status bits. init must run before use to empty the ring and set these bytes.
 */
package app.sound;

import app.memory.MemoryMap;
import app.memory.PortHandler;
import app.memory.MemoryBus;

public final class KeyCodeQueue implements PortHandler {

    private final CommandPort pressHandler;
    private final ControlPort releaseHandler;

    /**
     * One flag per scan code, indexed by the code itself, so a repeat of the current state is not
     * queued.
     */
    private boolean[] pressed;
    /**
     * Ring of ten bytes with one slot always left empty to tell full from empty, so at most nine
     * codes wait.
     */
    private byte[] queue;
    private int tail;
    private int head;
    /**
     * init sets these to 0, 1, 0 and -1; keyB then collects status bits and keyD holds the code
     * shown.
     */
    byte keyA;
    byte keyB;
    byte keyC;
    byte keyD;

    private final Object lock = new Object();

    /**
     * Equal indexes mean an empty ring; putKey never lets tail reach head when the ring is full.
     */
    public final boolean hasPending() {
        return this.head != this.tail;
    }

    public KeyCodeQueue() {
        super();
        // Holds 118 flags, indexed by the codes that scanTable yields.
        this.pressed = new boolean[255 - 137];
        this.queue = new byte[10];
        this.pressHandler = new CommandPort(this);
        this.releaseHandler = new ControlPort(this);
    }

    @Override
    public final boolean attach(MemoryBus ports, MemoryMap map) {
        // Both handlers refer back to this queue and go on ports 0x41 and 0x43.
        ports.mapPort(0x41, this.pressHandler);
        ports.mapPort(0x43, this.releaseHandler);
        return true;
    }

    /**
     * Clears the ring and the flags under the lock, then sets the key bytes outside it; always
     * returns true.
     */
    @Override
    public final boolean init(int port) {
        Object object = this.lock;
        synchronized (object) {
            for (int i = 0; i < 255 - 137; ++i) {
                this.pressed[i] = false;
            }
            for (int i = 0; i < 10; ++i) {
                this.queue[i] = -1;
            }
            this.tail = 0;
            this.head = 0;
        }
        this.keyA = 0;
        this.keyB = 1;
        this.keyC = 0;
        this.keyD = -1;
        return true;
    }

    /**
     * Returns -1 when the ring is empty. After a code is taken, the one now at head is shown in
     * keyD with bit 0x02 set, so the status keeps signalling while codes remain.
     */
    public final byte readKey() {
        Object object = this.lock;
        synchronized (object) {
            if (this.head == this.tail) {
                return -1;
            }
            byte code = this.queue[this.head];
            // An entry equal to -1 is returned, but head does not move past it.
            if (code != -1) {
                ++this.head;
                if (this.head >= 10) {
                    this.head = 0;
                }
                // The next key still queued shows at port 0x41, with the ready bit set.
                if (this.head != this.tail) {
                    this.keyD = this.queue[this.head];
                    this.keyB |= 0x02;
                }
            }
            return code;
        }
    }

    /**
     * Puts a key in. keyCode indexes scanTable: a virtual key code 0 to 127 in the java.awt
     * numbering, where letters and digits are their upper-case ASCII codes. Only a change of the
     * key's state is queued: the scan code on press, with bit 7 set on release. Into an empty ring
     * the code becomes the byte port 0x41 reads; status bit 0x02 is set, and hasPending raises
     * IRQ1 until readKey takes it. A full ring drops the key.
     */
    public final void putKey(int keyCode, boolean down) {
        final byte code = scanTable[keyCode];
        synchronized (this.lock) {
            // The index after tail, wrapping at 10; it equals head when the ring is full.
            final int next = this.tail + 1 >= 10 ? 0 : this.tail + 1;
            // A repeated state or a full ring returns here without touching keyB.
            if (this.pressed[code] == down || next == this.head) {
                return;
            }
            this.pressed[code] = down;
            this.queue[this.tail] = (byte) (down ? code : code | 0x80);
            // Only when the ring was empty does the new code become keyD at once; otherwise
            // readKey moves it there in turn.
            if (this.tail == this.head) {
                this.keyD = this.queue[this.tail];
            }
            this.tail = next;
        }
        // Set after leaving the lock, and only when a code was queued.
        this.keyB |= 0x02;
    }

    /**
     * Maps virtual key codes 0 to 127 to scan codes; built once when the class loads.
     */
    private static final byte[] scanTable;

    static {
        // Entries not assigned below, such as index 27, keep 0.
        byte[] tempScanTable = new byte[255 - 127];
        tempScanTable[0] = 117;
        tempScanTable[1] = 117;
        tempScanTable[2] = 117;
        tempScanTable[3] = 117;
        tempScanTable[4] = 117;
        tempScanTable[5] = 117;
        tempScanTable[6] = 117;
        tempScanTable[7] = 117;
        tempScanTable[8] = 14;
        tempScanTable[9] = 15;
        tempScanTable[10] = 28;
        tempScanTable[11] = 117;
        tempScanTable[12] = 117;
        tempScanTable[13] = 117;
        tempScanTable[14] = 117;
        tempScanTable[15] = 117;
        tempScanTable[16] = 112;
        tempScanTable[17] = 116;
        tempScanTable[18] = 115;
        tempScanTable[19] = 117;
        tempScanTable[20] = 113;
        tempScanTable[21] = 114;
        tempScanTable[22] = 117;
        tempScanTable[23] = 117;
        tempScanTable[24] = 117;
        tempScanTable[25] = 117;
        tempScanTable[26] = 117;
        tempScanTable[28] = 117;
        tempScanTable[29] = 117;
        tempScanTable[30] = 117;
        tempScanTable[31] = 117;
        tempScanTable[32] = 52;
        tempScanTable[33] = 117;
        tempScanTable[34] = 117;
        tempScanTable[35] = 117;
        tempScanTable[36] = 62;
        tempScanTable[37] = 59;
        tempScanTable[38] = 58;
        tempScanTable[39] = 60;
        tempScanTable[40] = 61;
        tempScanTable[41] = 117;
        tempScanTable[42] = 117;
        tempScanTable[43] = 117;
        tempScanTable[44] = 48;
        tempScanTable[45] = 11;
        tempScanTable[46] = 49;
        tempScanTable[47] = 50;
        tempScanTable[48] = 10;
        tempScanTable[49] = 1;
        tempScanTable[50] = 2;
        tempScanTable[51] = 3;
        tempScanTable[52] = 4;
        tempScanTable[53] = 5;
        tempScanTable[54] = 6;
        tempScanTable[55] = 7;
        tempScanTable[56] = 8;
        tempScanTable[57] = 9;
        tempScanTable[58] = 117;
        tempScanTable[59] = 38;
        tempScanTable[60] = 117;
        tempScanTable[61] = 117;
        tempScanTable[62] = 117;
        tempScanTable[63] = 117;
        tempScanTable[64] = 117;
        tempScanTable[65] = 29;
        tempScanTable[66] = 45;
        tempScanTable[67] = 43;
        tempScanTable[68] = 31;
        tempScanTable[69] = 18;
        tempScanTable[70] = 32;
        tempScanTable[71] = 33;
        tempScanTable[72] = 34;
        tempScanTable[73] = 23;
        tempScanTable[74] = 35;
        tempScanTable[75] = 36;
        tempScanTable[76] = 37;
        tempScanTable[77] = 47;
        tempScanTable[78] = 46;
        tempScanTable[79] = 24;
        tempScanTable[80] = 25;
        tempScanTable[81] = 16;
        tempScanTable[82] = 19;
        tempScanTable[83] = 30;
        tempScanTable[84] = 20;
        tempScanTable[85] = 22;
        tempScanTable[86] = 44;
        tempScanTable[87] = 17;
        tempScanTable[88] = 42;
        tempScanTable[89] = 21;
        tempScanTable[90] = 41;
        tempScanTable[91] = 27;
        tempScanTable[92] = 13;
        tempScanTable[93] = 40;
        tempScanTable[94] = 117;
        tempScanTable[95] = 117;
        tempScanTable[96] = 78;
        tempScanTable[97] = 74;
        tempScanTable[98] = 75;
        tempScanTable[99] = 76;
        tempScanTable[100] = 70;
        tempScanTable[101] = 71;
        tempScanTable[102] = 72;
        tempScanTable[103] = 66;
        tempScanTable[104] = 67;
        tempScanTable[105] = 68;
        tempScanTable[106] = 69;
        tempScanTable[107] = 73;
        tempScanTable[108] = 117;
        tempScanTable[109] = 64;
        tempScanTable[110] = 117;
        tempScanTable[111] = 65;
        tempScanTable[112] = 98;
        tempScanTable[113] = 99;
        tempScanTable[114] = 100;
        tempScanTable[115] = 101;
        tempScanTable[116] = 102;
        tempScanTable[117] = 103;
        tempScanTable[118] = 104;
        tempScanTable[119] = 105;
        tempScanTable[120] = 106;
        tempScanTable[121] = 107;
        tempScanTable[122] = 82;
        tempScanTable[123] = 83;
        tempScanTable[124] = 117;
        tempScanTable[125] = 117;
        tempScanTable[126] = 117;
        tempScanTable[127] = 57;
        scanTable = tempScanTable;
    }

}
