/*
 * Provides each port access width with a default that logs the port as unimplemented to standard
 * error. Reads return all bits set at their width and writes also log the data. A subclass keeps
 * these defaults for any width it does not override.
 */
package app.memory;

public abstract class PortDevice {

    public byte readByte(final int port) {
        System.err.println(String.format("inb(): unimplemented port 0x%04x", port));
        return (byte) 0xFF;
    }

    public short readWord(final int port) {
        System.err.println(String.format("inw(): unimplemented port 0x%04x", port));
        return (short) 0xFFFF;
    }

    public int readDword(final int port) {
        System.err.println(String.format("inl(): unimplemented port 0x%04x", port));
        return 0xFFFFFFFF;
    }

    public void writeByte(final int port, final byte value) {
        // The mask prints the byte as unsigned, so -1 shows as ff rather than ffffffff.
        System.err.println(String.format("outb(): unimplemented port 0x%04x (data=0x%02x)", port, (0xFF & (int) value)));
    }

    public void writeWord(final int port, final short value) {
        System.err.println(String.format("outw(): unimplemented port 0x%04x (data=0x%04x)", port, (0xFFFF & (int) value)));
    }

    public void writeDword(final int port, final int value) {
        System.err.println(String.format("outl(): unimplemented port 0x%04x (data=0x%08x)", port, value));
    }
}
