/*
 * Serves the calendar functions of the INT 1Ch BIOS call, chosen by AH, and keeps a 16-bit
 * countdown word in guest memory at counterAddress. Function 0x00 writes the host's current date
 * and time into a six-byte buffer at ES:BX. Function 0x02 stores BX and ES as a vector at
 * 0x001c/0x001e and loads the counter from CX, which decrementCounter then lowers by one per call.
 * Other functions are logged and otherwise ignored.
 */
package app.bios;

import emu.cpu.CpuException;
import java.util.Calendar;

public final class CalendarBios {

    private static int counterAddress = 0x58a;

    /**
     * Converts a 2-digit binary value into packed BCD.
     *
     * @param value a value between 0 and 99
     * @return value expressed in packed BCD
     */
    private static byte toBcd(int value) {
        // Tens go to the high nibble and units to the low nibble, e.g. 59 gives (5 << 4) | 9 =
        // 0x59; inputs above 99 give a high nibble above 9.
        return (byte) (((value & 0xff) / 10) << 4 | (value & 0xff) % 10);
    }

    private final Machine machine;

    public CalendarBios(Machine machine) {
        this.machine = machine;
    }

    public final void decrementCounter() throws CpuException {
        // Decrement timer counter
        short counter = (short) (machine.cpu.readWord((long) counterAddress) - 1);
        machine.cpu.writeWord((long) counterAddress, counter);
    }

    /**
     * Handles INT 1Ch interrupt calls.
     *
     * @param ax AX register value
     */
    public final void handleInt1Ch(int ax) throws CpuException {
        switch (ax & 0xff00) {
            case 0x0000: {
                Calendar calendar = Calendar.getInstance();

                // Buffer layout from base: year, month and weekday, day, hour, minute, second; all
                // but the first two bytes are BCD.
                long base = machine.cpu.segments[0].toAddress(machine.cpu.registers[3].getWordUnsigned());
                // The year is stored as a plain binary offset from 2000, not BCD, so year 2000+n
                // is written as n.
                machine.cpu.writeByte(0 + base, (byte) (calendar.get(Calendar.YEAR) - 2000));
                // Calendar months run 0-11 and DAY_OF_WEEK runs 1-7 from Sunday, so month index 2
                // on a Tuesday gives (3 << 4) | 2 = 0x32.
                machine.cpu.writeByte(1 + base, (byte) ((calendar.get(Calendar.MONTH) + 1) << 4
                        | (calendar.get(Calendar.DAY_OF_WEEK) - 1)));
                machine.cpu.writeByte(2 + base, toBcd(calendar.get(Calendar.DAY_OF_MONTH)));

                machine.cpu.writeByte(3 + base, toBcd(calendar.get(Calendar.HOUR_OF_DAY)));
                machine.cpu.writeByte(4 + base, toBcd(calendar.get(Calendar.MINUTE)));
                machine.cpu.writeByte(base + 5, toBcd(calendar.get(Calendar.SECOND)));
            }
            break;

            case 0x0200: {
                System.err.println(String.format("CalendarBIOS.int1Ch(SetSingleShotTimer)", ax));

                // Store interrupt vector
                machine.cpu.writeWord(0x001c, machine.cpu.registers[3].getWord());
                machine.cpu.writeWord(0x001e, machine.cpu.segments[0].getValue());

                // Set timer counter
                machine.cpu.writeWord((long) counterAddress, machine.cpu.registers[1].getWord());
            }
            break;

            default:
                System.err.println(String.format("CalendarBIOS.int1Ch(AX=0x%04x)", ax));
                break;
        }
    }
}
