/*
 * Status port over the CommandProcessor's owner: each read toggles bit 6 while statusFlags is zero
 * and lineCounter is at most 800, ORs in statusFlags, sets bit 2, and sets bit 0 while expected is
 * nonzero; writes go to writeParameter.
 */
package app.sound;

import app.memory.PortDevice;

final class StatusPort2 extends PortDevice {

    private CommandProcessor processor;

    StatusPort2(CommandProcessor processor) {
        this.processor = processor;
    }

    @Override
    public final byte readByte(int port) {
        int result;
        CommandProcessor proc = processor;

        // Because || short-circuits, lineCounter advances only while statusFlags is zero.
        if (proc.owner.statusFlags != 0 || proc.owner.lineCounter++ > 800) {
            proc.owner.lastByte = 0;
        } else {
            proc.owner.lastByte ^= 0x40;
        }

        result = proc.owner.lastByte;
        result |= proc.owner.statusFlags;

        result |= 0x04;
        if (proc.expected != 0) {
            result |= 0x01;
        }

        return (byte) result;
    }

    @Override
    public final void writeByte(int port, byte data) {
        processor.writeParameter(data);
    }

}
