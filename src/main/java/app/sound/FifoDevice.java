/*
 * Models eight slots ordered by a rotating scan, driven by a command byte and a data byte.
 * Commands with bits 0x18 clear end service on a slot, either the first in-service slot in scan
 * order or a named one, and may rotate the scan start. Commands with 0x08 choose what readStatus
 * returns. Any other command starts a sequence that writeData fills before the next data byte sets
 * the mask. Ending service and setting the mask each call the subclass hook onCommit.
 */
package app.sound;

abstract class FifoDevice {
  private SoundChip2 p;
  public byte inService, requests, masked;
  /**
   * readHead is the slot scanned first; slotOf maps a scan position to a slot number modulo 8.
   */
  private byte slotBuffer, readHead;
  public byte[] fifo;
  public int[] slots;

  private int fifoPos;
  private void nextSlot(int currentSlot) {
    // Makes the slot after the served one first in scan order, so the served slot scans last:
    // serving slot 5 sets readHead to 6.
    readHead = (byte) (currentSlot + 1 & 7);
  }
  final byte slotOf(int idx) {
    return (byte) ((readHead + idx) & 7);
  }

  FifoDevice(final SoundChip2 p0) {
    p = p0;
    fifo = new byte[4];
    slots = new int[8];
  }

  public void reset() {
    fifoPos = 0;
    fifo[0] = 0;
    fifo[1] = 0;
    fifo[2] = 0;
    fifo[3] = 0;
    // Reset sets all eight mask bits.
    masked = -1;
    requests = 0;
    inService = 0;
    slotBuffer = 0;
    readHead = 0;
    for(int i=0;i<8;i++) {
      slots[i]=0;
    }
  }

  public void writeCommand(byte data) {
    int command = data & 0x18;
    switch (command) {
      case 0: {
        switch (data & 224) {
          // Clears the first slot in service in scan order, the one of highest priority.
          case 0x20: {
            for (int i = 0; i < 8; i++) {
              // slotOf(0) is readHead, so the scan starts at the current first slot and wraps past
              // slot 7.
              byte currentSlot = (byte) (1 << slotOf(i));
              if ((inService & currentSlot) != 0) {
                inService = (byte) (~currentSlot & inService);
                onCommit();
                break;
              }
            }
            break;
          }
          // Like 0x20, but then rotates the scan past the cleared slot.
          case 0xA0: {
            for (int i = 0; i < 8; i++) {
              byte currentSlot = (byte) (1 << slotOf(i));
              if ((inService & currentSlot) != 0) {
                inService = (byte) (~currentSlot & inService);
                nextSlot(slotOf(i));
                onCommit();
                break;
              }
            }
            break;
          }
          case 0x60: {
            // Clears the slot named by the low three bits whether or not it was in service: 0x63
            // clears slot 3.
            inService &= ~(0x01 << (data & 7));
            onCommit();
            break;
          }
          case 0xE0: {
            int flag = 1 << (data & 7);
            inService &= ~flag;
            // 0xE5 clears slot 5 and makes slot 6 first in scan order.
            nextSlot((byte) (data & 7));
            onCommit();
            break;
          }
          default: {

          }
        }
        break;
      }
      case 8: {
        slotBuffer = (byte) (data & 3);
        break;
      }
      default: {
        // Any command with bit 0x10 set clears all slot state; masked becomes 0 here, where
        // reset() sets it to -1.
        fifo[0] = data;
        fifoPos = 1;
        masked=0;
        requests= 0;
        inService = 0;
      }
    }
  }
  abstract void onCommit();

  /**
   * After a sequence starts, three more bytes fill fifo[1..3]. The position then wraps to 0, so
   * the next byte commits as the mask.
   */
  public void writeData(byte data){
    if(fifoPos != 0) {
      fifo[fifoPos++] = data;
      fifoPos = fifoPos & 3;
    } else {
      masked = data;
      onCommit();
    }
  }

  public byte readStatus() {
    // Source 2 reads the requests, source 3 those in service, and any other
    // source reads 0xFF.
    switch (slotBuffer) {
      case 2: {
        return requests;
      }
      case 3: {
        return inService;
      }
      default:
        return -1;
    }
  }

  public byte readMask() {
    return masked;
  }
}
