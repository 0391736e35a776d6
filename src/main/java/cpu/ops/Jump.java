/*
 * Moves execution. Relative jumps add a displacement to cpu.eip. farJump loads CS directly in real
 * or virtual-8086 mode; otherwise it fetches the descriptor and accepts only code segments,
 * checking privilege, presence and the offset against the limit. Every failed check logs a message
 * and throws an ExceptionPool exception before CS or EIP change.
 */
package cpu.ops;

import emu.cpu.Cpu;
import emu.cpu.CpuException;
import emu.cpu.Descriptor;
import emu.cpu.ExceptionPool;
import emu.cpu.SegmentDescriptor;

public final class Jump {
    /**
     * Keeps only the low 16 bits, so 0xFFF0 + 0x20 wraps to 0x0010. jumpShort and jumpNear both
     * come here.
     */
    public static void jumpRelativeWord(Cpu cpu, int addend) { cpu.eip = cpu.eip + addend; cpu.eip &= 0xffffL; }
    public static void jumpShort(Cpu cpu, int addend) { jumpRelativeWord(cpu, addend); }
    public static void jumpNear(Cpu cpu, int addend) { jumpRelativeWord(cpu, addend); }

    // Far jump to {far pointer seg:ip}
    public static void farJump(Cpu cpu, short farPointerSeg, int farPointerIp) throws CpuException {
        if (cpu.isVirtual8086Mode() || cpu.isRealMode()) {
            // Passing null gives loadCs no descriptor to use, and the offset is taken as given.
            cpu.loadCs(farPointerSeg, null);
            cpu.eip = farPointerIp;
            cpu.eip &= 0xffffffffL;
        } else {
            final Descriptor descriptor = cpu.getDescriptor(farPointerSeg);
            if (descriptor.isCodeConforming()) {
                System.out.println("farJmp: CONFORMING-CODE-SEGMENT");
                // A conforming target passes when its DPL is at most CPL. The error code is the
                // selector with its low two bits cleared.
                if (descriptor.getDpl() > cpu.getCpl()) {
                    System.err.println("farJmp: DPL > CPL");
                    throw ExceptionPool.obtain(13, farPointerSeg & 0xfffc);
                }
                if (!descriptor.isPresent()) {
                    System.err.println("farJmp: segment not present.");
                    throw ExceptionPool.obtain(11, farPointerSeg & 0xfffc);
                }
                final SegmentDescriptor segment = descriptor.toSegmentDescriptor();
                // Here the error code is 0 rather than the selector.
                if (farPointerIp > segment.getLimit()) {
                    System.err.println("farJmp: tempEIP not in code segment limit.");
                    throw ExceptionPool.obtain(13, 0);
                }
                // The low two bits are replaced by CPL, so CPL is unchanged. For example, selector
                // 0x001B at CPL 0 loads 0x0018.
                cpu.loadCs((short)((farPointerSeg & 0xfffc) | cpu.getCpl()), segment);
                cpu.eip = farPointerIp;
                cpu.eip &= 0xffffffffL;
            } else {
                // Non-code types never reach loadCs: the listed task-state and gate types throw
                // code -1, and every other type throws code 13 with the selector.
                if (!descriptor.isCodeNonConforming()) {
                    switch (descriptor.getType()) {
                        case 1: case 3: case 9: case 11:
                            System.out.println("farJmp: TASK-STATE-SEGMENT");
                            throw ExceptionPool.obtain(-1, 0);
                        case 4: case 12:
                            System.out.println("farJmp: CALL-GATE");
                            throw ExceptionPool.obtain(-1, 0);
                        case 5:
                            System.out.println("farJmp: TASK-GATE");
                            throw ExceptionPool.obtain(-1, 0);
                        default:
                            System.err.println(String.format("farJmp: invalid type 0x%02x", descriptor.getType()));
                            throw ExceptionPool.obtain(13, farPointerSeg & 0xfffc);
                    }
                }
                // Non-conforming code needs RPL at most CPL and DPL exactly equal to CPL.
                if ((farPointerSeg & 3) > cpu.getCpl() || descriptor.getDpl() != cpu.getCpl()) {
                    System.err.println("farJmp: RPL > CPL or DPL != CPL");
                    throw ExceptionPool.obtain(13, farPointerSeg & 0xfffc);
                }
                if (!descriptor.isPresent()) {
                    System.err.println("farJmp: segment not present.");
                    throw ExceptionPool.obtain(11, farPointerSeg & 0xfffc);
                }
                final SegmentDescriptor segment = descriptor.toSegmentDescriptor();
                if (farPointerIp > segment.getLimit()) {
                    System.err.println("farJmp: tempEIP not in code segment limit.");
                    throw ExceptionPool.obtain(13, 0);
                }
                cpu.loadCs((short)((farPointerSeg & 0xfffc) | cpu.getCpl()), segment);
                cpu.eip = farPointerIp;
                cpu.eip &= 0xffffffffL;
            }
        }
    }

    /**
     * Unlike jumpRelativeWord, no 16-bit mask is applied; relative delegates here.
     */
    public static void jumpRelative(Cpu cpu, int addend) { cpu.eip = cpu.eip + addend; }
    public static void relative(Cpu cpu, int addend) { jumpRelative(cpu, addend); }
    public static void jumpAbsolute(Cpu cpu, int target) { cpu.eip = target; cpu.eip &= 0xffffffffL; }
}
