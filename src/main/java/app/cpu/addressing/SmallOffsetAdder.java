/*
 * Maps an offset to a linear address as base plus offset, masked to 32 bits, and raises pooled
 * exception 12 when the unsigned offset exceeds the limit; reset and every real-mode load leave
 * the type at 18.
 */
package app.cpu.addressing;

import emu.cpu.Cpu;
import emu.cpu.CpuException;
import emu.cpu.ExceptionPool;
import emu.cpu.SegmentState;

/**
 * Segment whose offsets are checked against its limit.
 */
public final class SmallOffsetAdder extends SegmentState {

    public SmallOffsetAdder(Cpu cpu){
        super(cpu);
    }

    @Override public final long toLinearAddress(final int offset) throws CpuException {
        // The offset is widened as unsigned, so an int of -1 compares as 0xFFFFFFFF and fails any
        // limit below that.
        if((offset & 0xFFFFFFFFL) <= super.limit){
            return (super.base + offset) & 0xFFFFFFFFL;
        }

        throw ExceptionPool.obtain(12, 0);
    }

    @Override public final void reset(){
        super.loadSegment((short) 0x0000, 0L, 18);
    }

    @Override protected final void loadRealMode(final short value){
        super.loadRealMode(value);
        // The type is set after the superclass load so that its value is 18 when the load returns.
        super.type = 18;
    }
}
