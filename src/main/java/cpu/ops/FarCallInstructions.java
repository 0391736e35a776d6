/*
 * Performs a far CALL. It saves the current CS selector and instruction pointer on the stack, then
 * loads a new CS and sets eip to the target offset. In real and virtual-8086 mode this happens
 * with no descriptor. In protected mode it reads the selector's descriptor and checks privilege,
 * presence and the offset against the segment limit before pushing anything, so a failed check
 * leaves the stack as it was. Conforming and non-conforming code segments differ only in their
 * privilege test, while other descriptor types are reported and raise an exception.
 */
package cpu.ops;

import emu.cpu.Cpu;
import emu.cpu.CpuException;
import emu.cpu.Descriptor;
import emu.cpu.ExceptionPool;
import emu.cpu.SegmentDescriptor;

public final class FarCallInstructions {

    // Real and VM86 mode load CS directly, protected mode goes through the descriptor
    public static void farCall(final Cpu cpu, final boolean operandSize32,
            final short selector, final int dst) throws CpuException {
        // Both locals are set only on the protected-mode path: descriptor is what the branches
        // test, and segdesc supplies the limit and is handed to loadCs.
        Descriptor descriptor;
        SegmentDescriptor segdesc;
        if (cpu.isRealMode() || cpu.isVirtual8086Mode()) {
            if (operandSize32) {
                // CS is pushed before eip, so the return offset ends up on top of the stack. The
                // 32-bit form widens the selector with a zero upper half.
                cpu.push32(cpu.segRegs[1].getSelector() & 0xffff);
                cpu.push32((int) cpu.eip);
            }
            else {
                cpu.push16(cpu.segRegs[1].getSelector());
                cpu.push16((short) cpu.eip);
            }

            // No descriptor is passed here, unlike the protected-mode paths, which pass the one
            // they checked.
            cpu.loadCs(selector, null);
            cpu.eip = dst;
            // dst is an int widened with its sign into the long eip, and the mask keeps only its
            // low 32 bits. For example, a dst of -16 becomes 0xfffffff0 rather than a negative
            // value.
            cpu.eip &= 0xffffffffL;
        }
        else {
            descriptor = cpu.getDescriptor(selector);
            if (descriptor.isCodeConforming()) {
                System.out.println("farCall: CONFORMING-CODE-SEGMENT");

                // A conforming target passes only when its DPL is numerically no greater than CPL.
                // DPL 3 with CPL 0 raises 13, with the selector's RPL bits cleared as the error
                // code.
                if (descriptor.getDpl() > cpu.getCpl()) {
                    System.err.println("farCall: DPL > CPL");
                    throw ExceptionPool.obtain(13, selector & 0xfffc);
                }

                // Presence is checked after privilege, so a privilege failure reports 13 even for
                // an absent segment.
                if (!descriptor.isPresent()) {
                    System.err.println("farCall: segment not present.");
                    throw ExceptionPool.obtain(11, selector & 0xfffc);
                }

                segdesc = descriptor.toSegmentDescriptor();

                // The offset is compared unsigned: a dst of -1 counts as 0xffffffff, which exceeds
                // any smaller limit and raises 13 with error code 0.
                if ((dst /* eip */ & 0xffffffffL) > segdesc.getLimit()) {
                    System.err.println("farCall: tempEIP not in code segment limit.");
                    throw ExceptionPool.obtain(13, 0);
                }

                if (operandSize32) {
                    cpu.push32(cpu.segRegs[1].getSelector() & 0xffff);
                    cpu.push32((int) cpu.eip);
                }
                else {
                    cpu.push16(cpu.segRegs[1].getSelector());
                    cpu.push16((short) cpu.eip);
                }

                // The selector's RPL is replaced by the current privilege level
                cpu.loadCs( (short) ( (short) ( (short) (selector & 0xfffc)) | (short) cpu.getCpl()), segdesc);
                cpu.eip = dst;
                cpu.eip &= 0xffffffffL;
            }
            else if (descriptor.isCodeNonConforming()) {
                // Non-conforming targets need RPL no greater than CPL and a DPL exactly equal to
                // CPL. With CPL 3, RPL 0 and a DPL 0 descriptor, the RPL test passes but the DPL
                // test raises 13.
                if (((selector & 3) > cpu.getCpl()) || (descriptor.getDpl() != cpu.getCpl())) {
                    System.err.println("farCall: RPL > CPL or DPL != CPL");
                    throw ExceptionPool.obtain(13, selector & 0xfffc);
                }

                if (!descriptor.isPresent()) {
                    System.err.println("farCall: segment not present.");
                    throw ExceptionPool.obtain(11, selector & 0xfffc);
                }

                segdesc = descriptor.toSegmentDescriptor();

                if ((dst /* eip */ & 0xffffffffL) > segdesc.getLimit()) {
                    System.err.println("farCall: tempEIP not in code segment limit.");
                    throw ExceptionPool.obtain(13, 0);
                }

                if (operandSize32) {
                    cpu.push32(cpu.segRegs[1].getSelector() & 0xffff);
                    cpu.push32((int) cpu.eip);
                }
                else {
                    cpu.push16(cpu.segRegs[1].getSelector());
                    cpu.push16((short) cpu.eip);
                }

                // The selector's RPL is replaced by the current privilege level
                cpu.loadCs( (short) ( (short) ( (short) (selector & 0xfffc)) | (short) cpu.getCpl()), segdesc);

                cpu.eip = dst;
                cpu.eip &= 0xffffffffL;
            }
            else {
                // Descriptors that are neither kind of code segment are sorted by type. Types 1,
                // 3, 9 and 11 are treated as task-state segments, 5 as a task gate, and 4 and 12
                // as call gates; these groups raise exception -1. Any other type raises 13 with
                // the selector's RPL bits cleared.
                switch (descriptor.getType()) {
                    case 1 :
                    case 3 :
                    case 9 :
                    case 11 :
                        System.out.println("farCall: TASK-STATE-SEGMENT");
                        // Not implemented
                        throw ExceptionPool.obtain(-1, 0);
                    case 5 :
                        System.out.println("farCall: TASK-GATE");
                        // Not implemented
                        throw ExceptionPool.obtain(-1, 0);
                    case 4 :
                    case 12 :
                        System.out.println("farCall: CALL-GATE");
                        // Not implemented
                        throw ExceptionPool.obtain(-1, 0);

                    default :
                        System.err.println(String.format("farCall: invalid type 0x%02x", descriptor.getType()));
                        throw ExceptionPool.obtain(13, selector & 0xfffc);
                }
            }
        }
    }

}
