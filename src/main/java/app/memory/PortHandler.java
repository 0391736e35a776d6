/*
 * Device contract: init takes a clock rate, attach takes the port bus and memory map.
 */
package app.memory;

public interface PortHandler {

    boolean init(final int clockHz);
    boolean attach(final MemoryBus bus, final MemoryMap map);
}
