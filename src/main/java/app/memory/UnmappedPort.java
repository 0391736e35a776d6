/*
 * Fallback device that MemoryBus places at every port. Each access is logged to standard error as
 * unregistered; reads return -1 and writes store nothing. One instance serves all 65536 ports and
 * holds the bus it was created for.
 */
package app.memory;

final class UnmappedPort extends PortDevice {
    @SuppressWarnings("unused")
    private MemoryBus owner;

    /**
     * The constructor is package-private, so only code in app.memory, such as MemoryBus, can
     * create one.
     */
    UnmappedPort(final MemoryBus instance){
        this.owner = instance;
    }

    @Override public final byte readByte(final int port){
        System.err.println(String.format("inb(): unregistered port 0x%04x", port));
        // -1 has all bits set at each width, 0xFF, 0xFFFF and 0xFFFFFFFF, the same values the
        // PortDevice defaults return.
        return -1;
    }

    @Override public final short readWord(final int port){
        System.err.println(String.format("inw(): unregistered port 0x%04x", port));
        return -1;
    }

    @Override public final int readDword(final int port){
        System.err.println(String.format("inl(): unregistered port 0x%04x", port));
        return -1;
    }

    @Override public final void writeByte(final int port, final byte value){
        System.err.println(String.format("outb(): unregistered port 0x%04x (data=0x%02x)", port, (0xFF & (int) value)));
    }

    @Override public final void writeWord(final int port, final short value){
        System.err.println(String.format("outw(): unregistered port 0x%04x (data=0x%04x)", port, (0xFFFF & (int) value)));
    }

    @Override public final void writeDword(final int port, final int value){
        System.err.println(String.format("outl(): unregistered port 0x%04x (data=0x%08x)", port, value));
    }
}
