package emu.cpu;

import static org.junit.Assert.*;

import app.memory.MemoryBus;
import app.memory.MemoryMap;
import app.memory.PortDevice;
import app.memory.RamRegion;
import app.memory.TransferSource;
import java.util.ArrayDeque;
import org.junit.Before;
import org.junit.Test;

/** Short programs run through the Cpu wired as Machine wires it: MemoryAccess over a MemoryMap, ports on a MemoryBus. */
public class CpuTest {
    private final RamRegion ram = new RamRegion(0, 0x100000);
    private final MemoryBus ports = new MemoryBus();
    private final ArrayDeque<Integer> irqs = new ArrayDeque<>();
    private Cpu cpu;

    @Before
    public void setUp() {
        MemoryMap map = new MemoryMap();
        map.mapRegion(ram);
        cpu = new Cpu(new MemoryAccess(map), ports, new TransferSource() {
            @Override public int nextValue() { return irqs.isEmpty() ? -1 : irqs.poll(); }
            @Override public boolean hasMore() { return !irqs.isEmpty(); }
        });
        cpu.reset();
        load(0xffff0, "EA 0010 0000"); // reset vector: jmp 0000:1000
    }

    private void load(int address, String... hex) {
        String s = String.join("", hex).replace(" ", "");
        for (int i = 0; i < s.length(); i += 2) {
            ram.bytes[address + i / 2] = (byte) Integer.parseInt(s.substring(i, i + 2), 16);
        }
    }

    private int word(int address) {
        return (ram.bytes[address] & 0xff) | (ram.bytes[address + 1] & 0xff) << 8;
    }

    private int dword(int address) {
        return word(address) | word(address + 2) << 16;
    }

    /** Runs slices as Machine does until one is used up: the programs end in HLT with interrupts off. */
    private void run(String... program) {
        load(0x1000, program);
        for (int slices = 0; cpu.run(100000) < 100000; slices++) {
            assertTrue(slices < 10);
        }
        assertFalse(cpu.isShutdown());
    }

    @Test
    public void realMode() {
        final int[] out = new int[1];
        ports.mapPort(0x40, new PortDevice() {
            @Override public void writeByte(int port, byte value) { out[0] = value; }
        });
        ports.mapPort(0x41, new PortDevice() {
            @Override public byte readByte(int port) { return (byte) 0x99; }
        });
        run(
            "31C0 8ED8 8EC0 8ED0", // xor ax, ax; mov ds, ax; mov es, ax; mov ss, ax
            "BC0080 B8FF7F 83C001 9C", // mov sp, 0x8000; mov ax, 0x7fff; add ax, 1; pushf
            "8F060005 BB0500 83EB07 83D310", // pop word [0x500]; mov bx, 5; sub bx, 7; adc bx, 0x10
            "891E0205 B8E803 B92C01 F7E1", // mov [0x502], bx; mov ax, 1000; mov cx, 300; mul cx
            "A30405 89160605 FC BE8B10", // mov [0x504], ax; mov [0x506], dx; cld; mov si, src
            "BF0006 B90500 F3A4 890E0805", // mov di, 0x600; mov cx, 5; rep movsb; mov [0x508], cx
            "B8CDAB BF1006 B90300 F3AB", // mov ax, 0xabcd; mov di, 0x610; mov cx, 3; rep stosw
            "BF8B10 B063 B90500 F2AE", // mov di, src; mov al, 'c'; mov cx, 5; repne scasb
            "890E0A05 893E0C05 E81B00", // mov [0x50a], cx; mov [0x50c], di; call sub1
            "C70600018410 C70602010000 CD40", // mov word [0x40*4], int40; mov word [0x40*4+2], 0; int 0x40
            "B05A E640 B80077 E441", // mov al, 0x5a; out 0x40, al; mov ax, 0x7700; in al, 0x41
            "A31005 F4 C70612053412 C3", // mov [0x510], ax; hlt; sub1: mov word [0x512], 0x1234; ret
            "C70614052143 CF 6162636465", // int40: mov word [0x514], 0x4321; iret; src: db 'abcde'
            "");
        assertEquals(0x894, word(0x500) & 0x8d5);    // OF, SF, AF, PF; no ZF, CF
        assertEquals(0x000f, word(0x502));          // 5 - 7 + 0x10 + CF
        assertEquals(0x93e0, word(0x504));          // 1000 * 300 = 0x493e0 in DX:AX
        assertEquals(4, word(0x506));
        assertEquals("abcde", new String(ram.bytes, 0x600, 5));
        assertEquals(0, word(0x508));
        assertEquals(0xabcd, word(0x614));
        assertEquals(0, word(0x616));
        assertEquals(2, word(0x50a));               // REPNE SCASB stops past 'c'
        assertEquals(0x108e, word(0x50c));
        assertEquals(0x1234, word(0x512));          // call / ret
        assertEquals(0x4321, word(0x514));          // int 40h / iret
        assertEquals(0x5a, out[0]);
        assertEquals(0x7799, word(0x510));          // IN AL leaves AH
        assertEquals(0x8000, cpu.registers[4].getValue());
    }
    @Test
    public void protectedModeWithPaging() {
        run(
            "FA 31C0 8ED8 8ED0 BC0080", // cli; xor ax, ax; mov ds, ax; mov ss, ax; mov sp, 0x8000
            "B80003 8EC0 31FF 66B807000000", // mov ax, 0x300; mov es, ax; xor di, di; mov eax, 0x7
            "B90001 66AB 660500100000 E2F6", // mov cx, 256; fill: stosd; add eax, 0x1000; loop fill
            "66C706002007300000", // mov dword [0x2000], 0x3007
            "66C706403007000500 66B800200000", // mov dword [0x3040], 0x50007; mov eax, 0x2000
            "0F22D8", // mov cr3, eax
            "66C70608419F100800", // mov dword [0x4108], 0x00080000 + handler - $$ + 0x1000
            "66C7060C41008E0000 0F0116C210", // mov dword [0x410c], 0x00008e00; lgdt [gdtr]
            "0F011EC810 0F20C0 660D01000080", // lidt [idtr]; mov eax, cr0; or eax, 0x80000001
            "0F22C0 EA6C100800 66B81000 8ED8", // mov cr0, eax; jmp 0x08:pm32; pm32: mov ax, 0x10; mov ds, ax
            "8ED0 BC00900000", // mov ss, ax; mov esp, 0x9000
            "C7050000010044332211 CD21", // mov dword [0x10000], 0x11223344; int 0x21
            "892504070000 BB08000000 0F02C3", // mov [0x704], esp; mov ebx, 0x08; lar eax, bx
            "A308070000 891D0C070000 F4", // mov [0x708], eax; mov [0x70c], ebx; hlt
            "C70500070000BEBAFECA CF", // handler: mov dword [0x700], 0xcafebabe; iretd
            "0000000000000000 FFFF0000009ACF00", // gdt: dq 0; dq 0x00CF9A000000FFFF
            "FFFF00000092CF00 1700 AA100000", // dq 0x00CF92000000FFFF; gdtr: dw 23; dd gdt
            "0F01 00400000", // idtr: dw 0x21*8+7; dd 0x4000
            "");
        assertTrue(cpu.isProtectedMode());
        assertEquals(0x08, cpu.segments[1].getSelector());
        assertEquals(0xcafebabe, dword(0x700));     // int 21h through the interrupt gate
        assertEquals(0x9000, dword(0x704));         // iretd restored ESP
        assertEquals(0x11223344, dword(0x50000));   // linear 0x10000 paged to 0x50000
        assertEquals(0, dword(0x10000));
        assertEquals(0x00c09a00, dword(0x708));     // LAR writes the code segment's rights to EAX
        assertEquals(0x08, dword(0x70c));
    }
    @Test
    public void pagingSwitchedOnByALaterCr0WriteInProtectedMode() {
        run(
            "FA 31C0 8ED8 8ED0", // cli; xor ax, ax; mov ds, ax; mov ss, ax
            "BC0080 B80050 8EC0 2666C706000007100500", // mov sp, 0x8000; mov ax, 0x5000; mov es, ax; mov dword [es:0], 0x51007
            "B80051 8EC0 31FF 66B807000000", // mov ax, 0x5100; mov es, ax; xor di, di; mov eax, 7
            "B90001 66AB 660500100000 E2F6", // mov cx, 256; fill: stosd; add eax, 0x1000; loop fill
            "2666C706C00107000300 66B800000500 0F22D8 0F01169510", // mov dword [es:0x70*4], 0x30007; mov eax, 0x50000; mov cr3, eax; lgdt [gdtr]
            "0F20C0 6683C801 0F22C0 EA5A100800", // mov eax, cr0; or eax, 1; mov cr0, eax; jmp 0x08:pm32
            "66B81000 8ED8 8ED0 BC00900000", // pm32: mov ax, 0x10; mov ds, ax; mov ss, ax; mov esp, 0x9000
            "0F20C0 0D00000080 0F22C0 C7051C00070044332211", // mov eax, cr0; or eax, 0x80000000; mov cr0, eax; mov dword [0x7001c], 0x11223344
            "F4 0000000000000000FFFF0000009ACF00FFFF00000092CF00 1700 7D100000", // hlt; gdt: dq 0, 0x00CF9A000000FFFF, 0x00CF92000000FFFF; gdtr: dw 23; dd gdt
            "");
        assertEquals(0x11223344, dword(0x3001c));   // linear 0x70000 paged to 0x30000
        assertEquals(0, dword(0x7001c));
    }
    @Test
    public void generalProtectionAtCpl0PushesItsErrorCode() {
        run(
            "FA 31C0 8ED8 8ED0", // cli; xor ax, ax; mov ds, ax; mov ss, ax
            "BC0080 66C706684046100800 66C7066C40008E0000 0F01167110", // mov sp, 0x8000; mov dword [0x4000+13*8], 0x00080000 + handler; mov dword [0x4000+13*8+4], 0x00008e00; lgdt [gdtr]
            "0F011E7710 0F20C0 6683C801 0F22C0", // lidt [idtr]; mov eax, cr0; or eax, 1; mov cr0, eax
            "EA35101800 B81000 8ED8 8ED0", // jmp 0x18:pm16; pm16: mov ax, 0x10; mov ds, ax; mov ss, ax
            "EA34121000 89260407 F4 58", // jmp 0x10:0x1234; mov [0x704], sp; hlt; handler: pop eax
            "A300070000 83042405 CF 0000000000000000FFFF0000009ACF00FFFF00000092CF00FFFF0000009A0000", // mov [0x700], eax; add dword [esp], 5; iretd; gdt: dq 0, 0x00CF9A000000FFFF, 0x00CF92000000FFFF, 0x00009A000000FFFF
            "1F00 51100000 6F00 00400000", // gdtr: dw 31; dd gdt; idtr: dw 13*8+7; dd 0x4000
            "");
        assertEquals(0x10, dword(0x700));           // JMP to a data selector: #GP(0010h), popped by the handler
        assertEquals(0x8000, word(0x704));          // returned past the JMP with the stack balanced
    }
    @Test
    public void haltEndsTheSliceUntilAnInterruptWakesIt() {
        run(
            "31C0 8ED8 8ED0 BC0080", // xor ax, ax; mov ds, ax; mov ss, ax; mov sp, 0x8000
            "C70620001F10 C70622000000 FB F4", // mov word [8*4], tick; mov word [8*4+2], 0; sti; hlt
            "C70602050200 FA F4 C70600050100", // mov word [0x502], 2; cli; hlt; tick: mov word [0x500], 1
            "CF", // iret
            "");
        assertEquals(0, word(0x500));
        assertEquals(0, word(0x502));
        irqs.add(8);
        assertEquals(100000, cpu.run(100000));
        assertEquals(1, word(0x500));
        assertEquals(2, word(0x502));
    }
    @Test
    public void arithmeticResultsAndFlags() {
        run(
            "31C0 8ED8 8ED0 BC0080", // xor ax, ax; mov ds, ax; mov ss, ax; mov sp, 0x8000
            "B059 0448 27 9C 8F060005", // mov al, 0x59; add al, 0x48; daa; pushf; pop word [0x500]
            "A20205 C606000601 B302", // mov [0x502], al; mov byte [0x600], 1; mov bl, 2
            "381E0006 19C9 890E0405", // cmp [0x600], bl; sbb cx, cx; mov [0x504], cx
            "3A1E0006 19C9 890E0605", // cmp bl, [0x600]; sbb cx, cx; mov [0x506], cx
            "66B8FFFFFFFF 6683C001 9C 8F060805", // mov eax, 0xffffffff; add eax, 1; pushf; pop word [0x508]
            "BA0001 F7DA 9C 8F060A05", // mov dx, 0x0100; neg dx; pushf; pop word [0x50a]
            "66BE00000100 66F7DE 9C 8F060C05", // mov esi, 0x00010000; neg esi; pushf; pop word [0x50c]
            "B380 0FB6C3 A30E05 660FB6CB", // mov bl, 0x80; movzx ax, bl; mov [0x50e], ax; movzx ecx, bl
            "66890E1005 B8FFFF BBFFFF F7EB 9C", // mov [0x510], ecx; mov ax, -1; mov bx, -1; imul bx; pushf
            "8F061405 66C706010607555555 B86400", // pop word [0x514]; mov dword [0x601], 0x55555507; mov ax, 100
            "F6360106 A31605", // div byte [0x601]; mov [0x516], ax
            "C60620060F B33C 201E2006 881E2206", // mov byte [0x620], 0x0f; mov bl, 0x3c; and [0x620], bl; mov [0x622], bl
            "B1F0 220E2206 880E2306 F4", // mov cl, 0xf0; and cl, [0x622]; mov [0x623], cl; hlt
            "");
        assertEquals(0x11, word(0x500) & 0xd5);     // DAA: AL 0x59 + 0x48 adjusts to 0x07 with CF, AF
        assertEquals(0x07, word(0x502) & 0xff);
        assertEquals(0xffff, word(0x504));          // CMP r/m8, r8 is r/m minus reg: 1 - 2 borrows
        assertEquals(0, word(0x506));               // CMP r8, r/m8: 2 - 1
        assertEquals(0x55, word(0x508) & 0x8d5);    // 32-bit 0xffffffff + 1: ZF, CF, AF, PF, no SF
        assertEquals(0x85, word(0x50a) & 0x8d5);    // NEG 0x0100: SF, PF, CF, no ZF
        assertEquals(0x85, word(0x50c) & 0x8d5);    // NEG 0x00010000
        assertEquals(0x80, word(0x50e));            // MOVZX r16 and r32 from a register byte
        assertEquals(0x80, dword(0x510));
        assertEquals(0, word(0x514) & 0x801);       // IMUL -1 * -1 fits: no CF, OF
        assertEquals(0x020e, word(0x516));          // DIV r/m8 by the byte 7: 100 = 14 * 7 + 2
        assertEquals(0x0c, word(0x620) & 0xff);     // AND r/m8, r8 writes r/m; AND r8, r/m8 writes r8
        assertEquals(0x303c, word(0x622));
    }

    @Test
    public void outsbAndLldtInRealMode() {
        final StringBuilder out = new StringBuilder();
        ports.mapPort(0x42, new PortDevice() {
            @Override public void writeByte(int port, byte value) { out.append((char) value); }
        });
        run(
            "31C0 8ED8 8EC0 8ED0", // xor ax, ax; mov ds, ax; mov es, ax; mov ss, ax
            "BC0080 C70634003310 C70636000000", // mov sp, 0x8000; mov word [13*4], gp; mov word [13*4+2], 0
            "FC BE3F10 BA4200 B90300 F36E", // cld; mov si, msg; mov dx, 0x42; mov cx, 3; rep outsb
            "890E0005 31C0 0F00D0 C70604050100", // mov [0x500], cx; xor ax, ax; lldt ax; mov word [0x504], 1
            "F4 C70602050D00 5B 83C303 53", // hlt; gp: mov word [0x502], 13; pop bx; add bx, 3; push bx
            "CF 78797A", // iret; msg: db 'xyz'
            "");
        assertEquals("xyz", out.toString());        // REP OUTSB writes port DX
        assertEquals(0, word(0x500));
        assertEquals(13, word(0x502));              // LLDT with no descriptor raises #GP
        assertEquals(1, word(0x504));
    }

    @Test
    public void decrementOverflowFlags() {
        run(
            "31C0 8ED8 8ED0 BC0080", // xor ax, ax; mov ds, ax; mov ss, ax; mov sp, 0x8000
            "B80080 48 9C 8F060005", // mov ax, 0x8000; dec ax; pushf; pop word [0x500]
            "B380 FECB 9C 8F060205 F4", // mov bl, 0x80; dec bl; pushf; pop word [0x502]; hlt
            "");
        assertEquals(0x814, word(0x500) & 0x8d5);   // 0x7fff: OF, AF and PF of the low byte 0xff
        assertEquals(0x810, word(0x502) & 0x8d5);   // 0x7f: OF, AF, odd parity
    }

    @Test
    public void repeatedScanAndLoadCountCxOnly() {
        load(0x600, "616263");
        run(
            "31C0 8ED8 8EC0 FC", // xor ax, ax; mov ds, ax; mov es, ax; cld
            "66B903000100 66BF00060100 B07A F2AE", // mov ecx, 0x10003; mov edi, 0x10600; mov al, 'z'; repne scasb
            "890E0005 893E0205", // mov [0x500], cx; mov [0x502], di
            "66B903000100 66BE00060100 F3AC", // mov ecx, 0x10003; mov esi, 0x10600; rep lodsb
            "A30405 890E0605 F4", // mov [0x504], ax; mov [0x506], cx; hlt
            "");
        assertEquals(0, word(0x500));               // three bytes scanned, counted in CX and addressed by DI
        assertEquals(0x603, word(0x502));
        assertEquals(0x63, word(0x504) & 0xff);     // three bytes loaded from DS:SI, counted in CX
        assertEquals(0, word(0x506));
    }

    @Test
    public void segmentOverrideEndsWithAFaultingInstruction() {
        run(
            "31C0 8ED8 8ED0 BC0080", // xor ax, ax; mov ds, ax; mov ss, ax; mov sp, 0x8000
            "C70600002910 C70602000000", // mov word [0], divh; mov word [2], 0
            "B80050 8EC0 31DB B80100 26F637", // mov ax, 0x5000; mov es, ax; xor bx, bx; mov ax, 1; div byte [es:bx]
            "C70602050200 F4", // mov word [0x502], 2; hlt
            "C70600050100 5B 83C303 53 CF", // divh: mov word [0x500], 1; pop bx; add bx, 3; push bx; iret
            "");
        assertEquals(1, word(0x500));               // the divide error's handler and the code after it use DS, not ES
        assertEquals(2, word(0x502));
    }

    @Test
    public void protectedModeOffsetsAndFramesAtOrAbove2GiB() {
        MemoryMap map = cpu.bus.bus;
        RamRegion high = new RamRegion(0x80000000L, 0x1000);
        map.mapRegion(high);
        ports.mapPort(0xf2, new PortDevice() {
            @Override public void writeByte(int port, byte value) { cpu.bus.setA20Masked(false); }
        });
        load(0x800, "C70500070000BEBAFECA F4"); // at 0x80000100: mov dword [0x700], 0xcafebabe; hlt
        System.arraycopy(ram.bytes, 0x800, high.bytes, 0x100, 11);
        run(
            "FA E6F2 31C0 8ED8 8ED0 BC0080", // cli; out 0xf2, al (A20 on); xor ax, ax; mov ds, ax; mov ss, ax; mov sp, 0x8000
            "B80003 8EC0 31FF 66B807000000", // mov ax, 0x300; mov es, ax; xor di, di; mov eax, 0x7
            "B90001 66AB 660500100000 E2F6", // mov cx, 256; fill: stosd; add eax, 0x1000; loop fill
            "66C706002007300000 66C706403107000080", // mov dword [0x2000], 0x3007; mov dword [0x3140], 0x80000007
            "66B800200000 0F22D8 0F0116B410", // mov eax, 0x2000; mov cr3, eax; lgdt [gdtr]
            "0F20C0 6683C801 0F22C0 EA55100800", // mov eax, cr0; or eax, 1; mov cr0, eax; jmp 0x08:pm32
            "66B81000 8ED8 8ED0 BC00900000", // pm32: mov ax, 0x10; mov ds, ax; mov ss, ax; mov esp, 0x9000
            "C7050000008044332211 BD00000080 C7450488776655", // mov dword [0x80000000], 0x11223344; mov ebp, 0x80000000; mov dword [ebp+4], 0x55667788
            "0F20C0 0D00000080 0F22C0 C70508000500CCBBAA99", // mov eax, cr0; or eax, 0x80000000; mov cr0, eax; mov dword [0x50008], 0x99aabbcc
            "25FFFFFF7F 0F22C0 9A000100800800", // and eax, 0x7fffffff; mov cr0, eax; call 0x08:0x80000100
            "0000000000000000FFFF0000009ACF00FFFF00000092CF00 1700 9C100000", // gdt: dq 0, 0x00CF9A000000FFFF, 0x00CF92000000FFFF; gdtr: dw 23; dd gdt
            "");
        assertEquals(0x11223344, map.readDword(0x80000000L)); // DS offset 0x80000000
        assertEquals(0x55667788, map.readDword(0x80000004L)); // SS offset 0x80000004
        assertEquals(0x99aabbcc, map.readDword(0x80000008L)); // linear 0x50008 paged to the frame 0x80000000
        assertEquals(0xcafebabe, dword(0x700));     // CS offset 0x80000100: code runs there
    }

    @Test
    public void enterBitIndexAndSetOnConditionIn16BitCode() {
        run(
            "31C0 8ED8 8ED0 BC0080 BD0070", // xor ax, ax; mov ds, ax; mov ss, ax; mov sp, 0x8000; mov bp, 0x7000
            "C706FE6F1111 C8040002", // mov word [0x6ffe], 0x1111; enter 4, 2
            "89260005 892E0205 BB0206 B8FFFF 0FAB07", // mov [0x500], sp; mov [0x502], bp; mov bx, 0x602; mov ax, -1; bts [bx], ax
            "C7061006FFFF C7061206FFFF BB1206 B8FEFF 0FB307", // mov word [0x610], 0xffff; mov word [0x612], 0xffff; mov bx, 0x612; mov ax, -2; btr [bx], ax
            "31C0 0F94062006 0F9A062106 0F90062206", // xor ax, ax; setz [0x620]; setp [0x621]; seto [0x622]
            "B07F 0401 0F90062306 0F95062406 0F9B062506 F4", // mov al, 0x7f; add al, 1; seto [0x623]; setnz [0x624]; setnp [0x625]; hlt
            "");
        assertEquals(0x7ff6, word(0x500));          // ENTER 4, 2: BP, one outer frame pointer, the frame, then 4 bytes
        assertEquals(0x7ffe, word(0x502));
        assertEquals(0x1111, word(0x7ffc));
        assertEquals(0x7ffe, word(0x7ffa));
        assertEquals(0x8000, word(0x600));          // BTS index -1 sets bit 15 of the word before
        assertEquals(0, word(0x602));
        assertEquals(0xbfff, word(0x610));          // BTR index -2 clears bit 14 of the word before
        assertEquals(0xffff, word(0x612));
        assertEquals(0x01000101, dword(0x620));     // after xor: SETZ, SETP 1, SETO 0; after 0x7f + 1: SETO 1,
        assertEquals(0x0101, word(0x624));          // SETNZ 1, SETNP 1
    }

    @Test
    public void subImm8AndBitIndexIn32BitCode() {
        run(
            "FA 31C0 8ED8 8ED0 BC0080 0F01167110", // cli; xor ax, ax; mov ds, ax; mov ss, ax; mov sp, 0x8000; lgdt [gdtr]
            "0F20C0 6683C801 0F22C0 EA1E100800", // mov eax, cr0; or eax, 1; mov cr0, eax; jmp 0x08:pm32
            "66B81000 8ED8 8ED0 BC00900000", // pm32: mov ax, 0x10; mov ds, ax; mov ss, ax; mov esp, 0x9000
            "83EC08 892500070000 BB14070000 B8FFFFFFFF 0FAB03", // sub esp, 8; mov [0x700], esp; mov ebx, 0x714; mov eax, -1; bts [ebx], eax
            "39C0 0F940520070000 0F9A0521070000 0F900522070000 F4", // cmp eax, eax; setz [0x720]; setp [0x721]; seto [0x722]; hlt
            "0000000000000000FFFF0000009ACF00FFFF00000092CF00 1700 59100000", // gdt: dq 0, 0x00CF9A000000FFFF, 0x00CF92000000FFFF; gdtr: dw 23; dd gdt
            "");
        assertEquals(0x8ff8, dword(0x700));         // SUB r/m32, imm8
        assertEquals(0x80000000, dword(0x710));     // BTS index -1 sets bit 31 of the dword before
        assertEquals(0, dword(0x714));
        assertEquals(0x0101, dword(0x720));         // after cmp: SETZ, SETP 1; SETO 0
    }
}
