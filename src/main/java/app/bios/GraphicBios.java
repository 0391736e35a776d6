/*
 * Serves the graphics functions of INT 18h, chosen by AH. It sends commands and parameters to
 * machine.video.graphicController, sets the plane modes and both mode registers, and mirrors state
 * in bytes 0x054c, 0x054d and 0x0597 of guest memory. initGraphicState seeds 0x054c and 0x054d,
 * which functions 0x40, 0x41, 0x42 and 0x4a later read or update in place. Function 0x42 takes its
 * mode from CH. Unknown functions are logged and otherwise ignored.
 */
package app.bios;

import emu.cpu.CpuException;
import emu.cpu.ExceptionPool;

public final class GraphicBios {

    private final Machine machine;

    public GraphicBios(Machine machine) {
        this.machine = machine;
    }

    public final void initGraphicState() throws CpuException {
        // 79 is 0x4f, so a later GraphicON makes this byte 0xcf, and its bit 0 stays set, which
        // keeps function 0x4a quiet.
        machine.cpu.writeByte(0x054c, (byte) 79);
        machine.cpu.writeByte(0x054d, (byte) 24);
    }

    public final void handleInt18h(int ax) throws CpuException {
        switch (ax & 0xff00) {
            case 0x4000: {
                System.out.println("GraphicBIOS.int18h(GraphicON)");

                machine.video.graphicController.writeCommand((byte) 0x0d);

                // Set graphic mode flag
                machine.cpu.writeByte(0x054c, (byte) (machine.cpu.readByte(0x054c) | 0x80));
            }
            break;

            case 0x4100: {
                System.out.println("GraphicBIOS.int18h(GraphicOFF)");

                machine.video.graphicController.writeCommand((byte) 0x0c);

                // Reset graphic mode flag
                machine.cpu.writeByte(0x054c, (byte) (machine.cpu.readByte(0x054c) & ~0x80));
            }
            break;

            case 0x4200: {
                System.out.println("GraphicBIOS.int18h(SetVideoMode)");

                // Bits 0-1 of 0x0597 are cleared here, and each mode branch writes the result back
                // before returning.
                byte flags = (byte) (machine.cpu.readByte(0x0597) & 0xfc);
                int mode = machine.cpu.registers[1].getHighUnsigned();

                // Bit 4 of CH gives all four planes mode 1; otherwise they all get mode 0.
                if ((mode & 0x10) != 0) {
                    for (int p = 0; p < 4; p++)
                        machine.video.planes[p].setMode(1);
                } else {
                    for (int p = 0; p < 4; p++)
                        machine.video.planes[p].setMode(0);
                }

                // Program the graphic controller for the requested mode
                switch (mode & 0xc0) {
                    // The top two bits of CH select the setup. 0x40 and 0x80 differ only in the
                    // first two parameters (0x40, 0x1f against zeros); 0xc0 uses zeros, mode value
                    // 0x08, parameter 0x00 and extra steps below.
                    case 0x40:
                        machine.video.graphicController.writeCommand((byte) 0x70);
                        machine.video.graphicController.writeParameter((byte) 0x40);
                        machine.video.graphicController.writeParameter((byte) 0x1f);
                        machine.video.graphicController.writeParameter((byte) 0x00);
                        machine.video.graphicController.writeParameter((byte) 0x00);

                        machine.video.modeRegister.write((byte) 0x09);

                        machine.video.graphicController.writeCommand((byte) 0x4b);
                        machine.video.graphicController.writeParameter((byte) 0x01);
                        machine.cpu.writeByte(0x0597, flags);
                        return;

                    case 0x80:
                        machine.video.graphicController.writeCommand((byte) 0x70);
                        machine.video.graphicController.writeParameter((byte) 0x00);
                        machine.video.graphicController.writeParameter((byte) 0x00);
                        machine.video.graphicController.writeParameter((byte) 0x00);
                        machine.video.graphicController.writeParameter((byte) 0x00);

                        machine.video.modeRegister.write((byte) 0x09);

                        machine.video.graphicController.writeCommand((byte) 0x4b);
                        machine.video.graphicController.writeParameter((byte) 0x01);
                        machine.cpu.writeByte(0x0597, flags);
                        return;

                    case 0xc0:
                        machine.video.graphicController.writeCommand((byte) 0x70);
                        machine.video.graphicController.writeParameter((byte) 0x00);
                        machine.video.graphicController.writeParameter((byte) 0x00);
                        machine.video.graphicController.writeParameter((byte) 0x00);
                        machine.video.graphicController.writeParameter((byte) 0x00);

                        machine.video.modeRegister.write((byte) 0x08);

                        machine.video.graphicController.writeCommand((byte) 0x4b);
                        machine.video.graphicController.writeParameter((byte) 0x00);
                        machine.cpu.writeByte(0x0597, flags);

                        // Bit 5 of 0x054d picks between two sets of values (0x83/0x85 with 0x50
                        // and 0x4e, or 0x82/0x84 with 0x28 and 0x27) and mirrors the choice into
                        // bit 2, so 0x20 becomes 0x24.
                        byte a = machine.cpu.readByte(0x054d);
                        if ((a & 0x20) != 0) {
                            machine.video.modeRegister2.write((byte) 0x83);
                            machine.video.modeRegister2.write((byte) 0x85);

                            machine.video.graphicController.writeCommand((byte) 0x47);
                            machine.video.graphicController.writeParameter((byte) 0x50);

                            machine.video.graphicController.writeCommand((byte) 0x0f);
                            machine.video.graphicController.writeParameter((byte) 0x00);

                            machine.video.graphicController.writeParameter((byte) 0x4e);

                            machine.cpu.writeByte(0x054d, (byte) (a | 0x04));
                        } else {
                            machine.video.modeRegister2.write((byte) 0x82);
                            machine.video.modeRegister2.write((byte) 0x84);

                            machine.video.graphicController.writeCommand((byte) 0x47);
                            machine.video.graphicController.writeParameter((byte) 0x28);

                            machine.video.graphicController.writeCommand((byte) 0x0f);
                            machine.video.graphicController.writeParameter((byte) 0x00);

                            machine.video.graphicController.writeParameter((byte) 0x27);

                            machine.cpu.writeByte(0x054d, (byte) (a & ~0x04));
                        }
                        return;

                    // A mode whose top two bits are both clear throws rather than returning an
                    // error code.
                    default:
                        System.err.println(String.format("unknown video mode 0x%02x", (mode & 0xff)));
                        throw ExceptionPool.obtain(-1, 0);
                }
            }

            // Only function 0x4a reaches this case, since every path of the 0x42 case ends in
            // return or throw.
            case 0x4a00: {
                System.out.println("GraphicBIOS.int18h(SetSync)");

                byte flags = machine.cpu.readByte(0x054c);
                // Only a clear bit 0 of 0x054c is logged; the function changes no state either
                // way.
                if ((flags & 0x01) == 0) {
                    System.err.println("GraphicBIOS.int18h(SetSync): unimplemented function.");
                }
            }
            break;

            default:
                System.err.println(String.format("GraphicBIOS.int18h(AX=0x%04x)", ax));
                break;
        }
    }
}
