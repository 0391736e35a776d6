/*
 * Emulates the keyboard BIOS on a work area in low memory. onKeyInterrupt turns each scan code
 * from the keyboard device into key-state bits, shift status and, on a press, a character word
 * that it looks up in the BIOS ROM and pushes into a 16-entry ring queue. The INT 18h functions
 * read back from that same area: they pop or peek at the queue, report the shift status, or read
 * key-state bytes. reset empties the queue and clears the state bytes.
 */
package app.bios;

import emu.cpu.CpuException;
import emu.cpu.ExceptionPool;

public final class KeyboardBios {
	// key buffer work area addresses
	private static final int SM_KEY_QUEUE = 0x502;
	private static final int SM_KEY_QUEUE_END = 0x522;
	private static final int SM_KEY_QUEUE_READ_PTR = 0x524;
	private static final int SM_KEY_QUEUE_WRITE_PTR = 0x526;
	private static final int SM_KEY_COUNT = 0x528;
	private static final int SM_KEY_STATE = 0x52a;
	private static final int SM_SHIFT_KEY_STATUS = 0x53a;

	private final Machine machine;
	
	public KeyboardBios(final Machine machine) {
		this.machine = machine;
	}

	/**
	 * Returns the oldest queued word as 0..65535, or -1 when the count byte is zero. Otherwise it
	 * moves the read pointer forward by 2, wraps it from 0x522 back to 0x502, and lowers the count
	 * by one.
	 */
	private int popKeyCode() throws CpuException {
		final int count = machine.cpu.readByte(SM_KEY_COUNT) & 0xff;
		if (count == 0)
			return -1;
		else {
			final int queuePtr = machine.cpu.readWord(SM_KEY_QUEUE_READ_PTR) & 0xffff;
			final int ret = machine.cpu.readWord(queuePtr) & 0xffff;

			int queueHead = queuePtr + 2;
			if (queueHead >= SM_KEY_QUEUE_END)
				queueHead = SM_KEY_QUEUE;
			machine.cpu.writeByte(SM_KEY_COUNT, (byte) (count - 1));
			machine.cpu.writeWord(SM_KEY_QUEUE_READ_PTR, (short) queueHead);

			return ret;
		}
	}

	/**
	 * Points both pointers at the start of the ring and zeroes the count, which empties the queue.
	 * It then clears all 16 key-state bytes and the shift status.
	 */
	public final void reset() throws CpuException {
		machine.cpu.writeWord(SM_KEY_QUEUE_READ_PTR,  (short) SM_KEY_QUEUE);
		machine.cpu.writeWord(SM_KEY_QUEUE_WRITE_PTR, (short) SM_KEY_QUEUE);
		machine.cpu.writeByte(SM_KEY_COUNT, (byte) 0);

		for (int i = 0; i < 0x10; i++) {
			machine.cpu.writeByte(SM_KEY_STATE + i, (byte) 0);
		}
		machine.cpu.writeByte(SM_SHIFT_KEY_STATUS, (byte) 0);
	}

	/**
	 * Dispatches on AH. Results go in regs[0], and the buffer functions also report 1 (key
	 * present) or 0 (no key) in the low byte of regs[3].
	 */
	public final void handleInt18h(final int ax) throws CpuException {
		switch (0xff00 & ax) {
		case 0x0000: // GET KEY
			{
                final int keyCode = popKeyCode();
                // With no key queued, the machine is only flagged as halted and regs[0] keeps its
                // old value.
                if (keyCode == -1)
                    machine.halted = true;
                else {
                    machine.cpu.regs[0].set((short) keyCode);
                }
			}
			break;

		case 0x0100: // CHECK KEY BUFFER
			{
				final int keyCode;
				// Peeks at the head word without moving the read pointer or changing the count, so
				// the same key is still there for a later pop.
				final int count = machine.cpu.readByte(SM_KEY_COUNT) & 0xff;
				if (count == 0)
					keyCode = -1;
				else {
					final int queueRead = machine.cpu.readWord(SM_KEY_QUEUE_READ_PTR) & 0xffff;
					keyCode = machine.cpu.readWord(queueRead) & 0xffff;
				}
				if (keyCode == -1)
					machine.cpu.regs[3].setLow((byte) 0x00);
				else {
					machine.cpu.regs[3].setLow((byte) 0x01);
					machine.cpu.regs[0].set((short) keyCode);
				}
			}
			break;

		case 0x0200: // GET KEYBOARD STATUS
			final byte status = machine.cpu.readByte(SM_SHIFT_KEY_STATUS);
			machine.cpu.regs[0].set(status);
			break;

		case 0x0300:
			System.out.println("KeyboardBIOS.int18h(Initialize)");
			reset();
			break;

		case 0x0400:
			// The low four bits of AL choose one of the 16 key-state bytes, each holding eight
			// keys, and that byte is returned in AL.
			final byte keyNum = (byte) (machine.cpu.regs[0].getLow() & 0x0f);
			final byte keyState = machine.cpu.readByte(SM_KEY_STATE + keyNum);
			machine.cpu.regs[0].setLow(keyState);
			break;

		case 0x0500:
			{
				// Unlike AH=00h, an empty queue does not halt the machine; it only reports 0 in
				// the low byte of regs[3].
				final int keyCode = popKeyCode();
				if (keyCode == -1)
					machine.cpu.regs[3].setLow((byte) 0x00);
				else {
					machine.cpu.regs[3].setLow((byte) 0x01);
					machine.cpu.regs[0].set((short) keyCode);
				}
			}
			break;

		// Accepted and ignored.
		case 0x0600:
			break;

		default:
			System.err.println(String.format("KeyboardBIOS.int18h(AX=0x%04x)", ax));
			break;
		}
	}

	/**
	 * Takes one scan code from the keyboard device: bit 7 set means a release and the low seven
	 * bits name the key. The key's bit in the state bytes is updated first. After that, a press of
	 * a code below 0x70 queues a character, while codes of 0x70 and above update the shift status
	 * instead.
	 */
	public final void onKeyInterrupt() throws CpuException {
        final int code = machine.keyboard.readKey() & 0xff;
        // 0xff from the device means there is nothing to handle.
        if ((byte)code == (byte)0xff) {
            return;
        }
        
        if ((code & 0x80) == 0x00) {
            // push
            byte key = machine.cpu.readByte(SM_KEY_STATE + (code >>> 3));
            key |= (1 << (code & 0x07));
            machine.cpu.writeByte(SM_KEY_STATE + (code >>> 3), key);
        } else {
            // release
            byte key = (byte)(code & 0x7f);
            // A release clears the same bit that the press of code & 0x7f had set.
            key = machine.cpu.readByte(SM_KEY_STATE + (key >>> 3));
            key &= ~(1 << ((code & 0x7f) & 0x07));
            machine.cpu.writeByte(SM_KEY_STATE + ((code & 0x7f) >>> 3), key);
        }

        // shift key status
        byte shiftStatus = machine.cpu.readByte(SM_SHIFT_KEY_STATUS);

        if ((code & 0x7f) < 0x70) {
            if ((code & 0x80) == 0x00) {
            	switch (code) {
            	case 0x60:
                    System.err.println("INT 06H");
            		// A press of 0x60 or 0x61 prints a note and throws exception -1, so nothing is
            		// queued for these codes.
            		throw ExceptionPool.obtain(-1, 0);

            	case 0x61:
                    System.err.println("INT 05H");
            		throw ExceptionPool.obtain(-1, 0);
            	}
            	
                // get char code in ROM
            	int value = ((code & 0x7f) * 0x10) + 0x16000;
                // With bits 3 and 4 clear, status values 0 to 3 pick entries 0 to 3, values 4 and
                // 6 pick entry 4, and any other value picks entry 5. Otherwise bit 3 picks entry
                // 6, and bit 4 alone picks entry 7.
                if ((shiftStatus & 0x18) == 0x00) {
                	switch (shiftStatus) {
                	case 0:
                		value += 0;
                		break;
                	case 1:
                		value += 2;
                		break;
                	case 2:
                		value += 4;
                		break;
                	case 3:
                		value += 6;
                		break;
                	case 4:
                	case 6:
                		value += 8;
                		break;
                	default:
                		value += 10;
                		break;
                	}
                    
                } else if ((shiftStatus & 0x08) != 0) {
                    value += 12;
                    
                } else if ((shiftStatus & 0x10) != 0) {
                    value += 14;
                }

                // Reads a little-endian word from the ROM. The high byte is sign-extended here,
                // but only the low 16 bits are kept when the word is queued.
                value = (machine.biosRom[value + 1] << 8) | (machine.biosRom[value + 0] & 0xff);

                // push key code to buffer
                int count = machine.cpu.readByte(SM_KEY_COUNT) & 0xff;
                // When the queue already holds 16 entries the key is dropped without any notice.
                if (count < 0x10) {
                    count++;
                    int queueWrite = machine.cpu.readWord(SM_KEY_QUEUE_WRITE_PTR) & 0xffff;
                    machine.cpu.writeWord(queueWrite, (short) value);
                    queueWrite += 2;
                    if (queueWrite >= SM_KEY_QUEUE_END)
                        queueWrite = SM_KEY_QUEUE;
                    machine.cpu.writeByte(SM_KEY_COUNT, (byte)count);
                    machine.cpu.writeWord(SM_KEY_QUEUE_WRITE_PTR, (short) queueWrite);
                }
            }
            
        } else {
        	// A press of 0x70, 0x73 or 0x74 sets bit 0, 3 or 4, while 0x71 and 0x72 toggle bits 1
        	// and 2 on each press. A release clears only bits 0, 3 and 4, so the toggled bits
        	// survive key-up.
        	if ((code & 0x80) == 0x00) {
        		switch (code & 0x7f) {
        		case 0x70:
        			shiftStatus |= 0x01;
        			break;

        		case 0x71:
        			shiftStatus ^= 0x02;
        			break;

        		case 0x72:
        			shiftStatus ^= 0x04;
        			break;

        		case 0x73:
        			shiftStatus |= 0x08;
        			break;

        		case 0x74:
        			shiftStatus |= 0x10;
        			break;
        		}
        	} else {
        		switch (code & 0x7f) {
        		case 0x70:
        			shiftStatus &= ~0x01;
        			break;

        		case 0x73:
        			shiftStatus &= ~0x08;
        			break;

        		case 0x74:
        			shiftStatus &= ~0x10;
        			break;
        		}
        	}
            // The status byte is written back only in this branch, so codes below 0x70 leave it
            // unchanged.
            machine.cpu.writeByte(SM_SHIFT_KEY_STATUS, shiftStatus);
        }
    }
}
