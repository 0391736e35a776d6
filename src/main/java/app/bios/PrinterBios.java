/*
 * Printer BIOS for INT 1Ah. Function AH=10h logs the call and sets the low byte of regs[0] to 1;
 * any other function is only logged.
 */
package app.bios;

public final class PrinterBios {
	private final Machine machine;
	
	public PrinterBios(final Machine machine) {
		this.machine = machine;
	}

	public final void handleInt1Ah(final int ax) {
		switch (0xff00 & ax) {
		case 0x1000:
			System.err.println("PrinterBIOS.int1Ah(Initialize)");
			this.machine.cpu.regs[0].setLow((byte) 0x01);
			break;

		default:
			System.err.println(String.format("PrinterBIOS.int1Ah(AX=0x%04x)", ax));
			break;
		}
	}
}
