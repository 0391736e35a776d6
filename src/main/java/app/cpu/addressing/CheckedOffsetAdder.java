package app.cpu.addressing;

import emu.cpu.Cpu;
import emu.cpu.CpuException;
import emu.cpu.ExceptionPool;
import emu.cpu.SegmentState;

public final class CheckedOffsetAdder extends SegmentState {

    public CheckedOffsetAdder(Cpu cpu){
        super(cpu);
    }

    @Override public final long toLinearAddress(final int offset) throws CpuException {
        //the limit is only enforced outside protected mode
        if(!super.cpu.isProtectedMode() && (offset & 0xFFFFFFFFL) > super.limit){
            throw ExceptionPool.obtain(13, 0);
        }

        // In protected mode no offset throws here, and the base is added without a limit test.
        return (super.base + offset) & 0xFFFFFFFFL;
    }

    @Override public final void reset(){
        super.loadSegment((short) 0x0000, 0L, 18);
    }

    @Override protected final void loadRealMode(final short value){
        super.loadRealMode(value);
        // The type is reset to 18 after every real-mode load, as in reset.
        super.type = 18;
    }
}
