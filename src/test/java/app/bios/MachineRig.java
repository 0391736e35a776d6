package app.bios;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Properties;

import app.bios.spi.InputHandler;

/**
 * A Machine built as EmulatorView builds it, from settings and a pixel array, with the shipped itf
 * and patch and a bios image holding a test program at E800:0000, the INT 1Eh entry.
 */
final class MachineRig {
    /** DS = ES = SS = 0, SP = 7C00h, DI = 0600h, vector 60h = E800:1000 (SAVE), STI. */
    private static final String PROLOGUE = "31c08ed88ec08ed0bc007cbf0006c70680010010c706820100e8fb";
    /** INT 60h: AX, BX, CX, DX and the caller's flags to DS:DI, then DI += 10. */
    private static final String SAVE = "8905895d02894d048955065589e58b6e06896d085d83c70acf";

    final int[] pixels = new int[640 * 400];
    final Machine m;

    static byte[] hex(String s) {
        s = s.replaceAll("[^0-9a-fA-F]", "");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** A 0x18000-byte bios: the prologue, then the program; the save routine at 0x1000. */
    static byte[] bios(String program) {
        byte[] rom = new byte[0x18000], p = hex(PROLOGUE + program), s = hex(SAVE);
        System.arraycopy(p, 0, rom, 0, p.length);
        System.arraycopy(s, 0, rom, 0x1000, s.length);
        return rom;
    }

    static File write(File dir, String name, byte[] data) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), data);
        return f;
    }

    /** Settings "key=value" override the defaults. */
    MachineRig(File dir, byte[] bios, String... settings) throws IOException {
        Properties conf = new Properties();
        conf.setProperty("font", "stubs/font");
        conf.setProperty("sound", "0");
        conf.setProperty("extmem", "1");
        conf.setProperty("mclock", "2457600");
        conf.setProperty("cpuratio", "4");
        conf.setProperty("itf", "src/main/resources/j98/itf");
        conf.setProperty("patch", "src/main/resources/j98/patch");
        conf.setProperty("bios", write(dir, "bios", bios).getPath());
        conf.setProperty("soundbios", new File(dir, "none").getPath());
        for (String kv : settings) conf.setProperty(kv.split("=")[0], kv.split("=", 2)[1]);
        m = new Machine(() -> pixels, new InputHandler() {}, conf);
    }

    MachineRig(File dir, String program, String... settings) throws IOException {
        this(dir, bios(program), settings);
    }

    /** Passes of 16 ms as EmulatorView runs them; false once the CPU shuts down. */
    boolean run(int passes) {
        for (int i = 0; i < passes; i++) if (!m.runForMicros(16000)) return false;
        return true;
    }

    int word(long address) throws Exception {
        return m.cpu.readWord(address) & 0xffff;
    }

    int dword(long address) throws Exception {
        return m.cpu.readDword(address);
    }

    /** Field f (0 AX, 1 BX, 2 CX, 3 DX, 4 flags) of the k-th record the save routine wrote. */
    int rec(int k, int f) throws Exception {
        return word(0x600 + 10 * k + 2 * f);
    }
}
