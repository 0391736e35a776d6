/*
 * Does the same limit-checked translation as SmallOffsetAdder but raises exception 13; reset loads
 * selector 0xF000 with base 0xFFFF0000 and type 26, which real-mode loads keep.
 */
package app.cpu.addressing;

import emu.cpu.Cpu;
import emu.cpu.CpuException;
import emu.cpu.ExceptionPool;
import emu.cpu.SegmentState;

public final class WideOffsetAdder extends SegmentState {

    public WideOffsetAdder(Cpu cpu) {
        super(cpu);
    }

    @Override public final long toLinearAddress(final int offset) throws CpuException {
        if((offset & 0xFFFFFFFFL) <= super.limit){
            // The mask keeps the sum in 32 bits: base 0xFFFF0000 plus offset 0x00010000 wraps to
            // 0.
            return (super.base + offset) & 0xFFFFFFFFL;
        }

        throw ExceptionPool.obtain(13, 0);
    }

    @Override public final void reset(){
        super.loadSegment((short) 0xF000, 0xFFFF0000L, 26);
    }

    @Override protected final void loadRealMode(final short value){
        super.loadRealMode(value);
        super.type = 26;
    }
}
