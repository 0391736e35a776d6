/*
 * Sends each port access to the PortDevice stored for that port number in a table of 65536
 * entries. The constructor fills every entry with one shared UnmappedPort.
 */
package app.memory;

/**
 * I/O port space; every port starts out mapped to an unregistered-port handler.
 */
public final class MemoryBus {
    private final PortDevice defaultPort;
    private final PortDevice[] ports;

    public MemoryBus(){
        defaultPort = new UnmappedPort(this);
        ports = new PortDevice[0x10000];

        for(int i=0; i<ports.length; ++i){
            ports[i] = defaultPort;
        }
    }

    public final void mapPort(final int port, final PortDevice portDevice){
        // A later call for the same port replaces the earlier device; a port outside 0 to 0xFFFF
        // throws ArrayIndexOutOfBoundsException here and in every access method.
        ports[port] = portDevice;
    }

    public final byte readByte(final int port){
        // Only the starting port's entry is used, so a word or dword access goes entirely to that
        // one device.
        return ports[port].readByte(port);
    }

    public final short readWord(final int port){
        return ports[port].readWord(port);
    }

    public final int readDword(final int port){
        return ports[port].readDword(port);
    }

    public final void writeByte(final int port, final byte value){
        ports[port].writeByte(port, value);
    }

    public final void writeWord(final int port, final short value){
        ports[port].writeWord(port, value);
    }

    public final void writeDword(final int port, final int value){
        ports[port].writeDword(port, value);
    }
}
