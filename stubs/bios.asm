; bios: a STAND-IN for the machine maker's main BIOS ROM, not the real one (which can't be had
; here). J98's own firmware is itf and patch (src/main/resources/j98); the BIOS services
; themselves are Java (app.bios). This image only gives the two things Machine takes from the
; ROM file: the INT 1Eh entry at offset 0 and the key table at offset 0x16000.
; Build: nasm -f bin -o bios bios.asm   (0x18000 bytes)
;
; Machine loads it into biosRom, seen at 0xE8000-0xFFFFF once init2 selects the ROM bank;
; vector 1E is E800:0000. The patch file is then loaded over offsets 0x15900-0x15D1F
; (FD80:0100-0520), left zero here.
;
; Offset 0, INT 1Eh (reached when no hard disk holds a boot sector): sets up the text screen
; through INT 18h (AH 0Ah 25 rows, 0Ch display on, 16h fill with spaces in attribute E1h
; = white, visible, 11h cursor on), writes the line at `banner` to row 0, column 0, then reads
; keys with INT 18h AH 00h and writes each printable character (20h-7Eh) to the next cell
; from row 2, column 0 on, the cursor following; past row 24 it starts again at row 2.
;
; Offset 0x16000, the key table that KeyboardBios reads: 16 bytes for each key code 00-6F,
; eight words, each scan code << 8 | character (what INT 18h AH 00h returns in AX), for the
; shift states: +0 none, +2 SHIFT, +4 CAPS, +6 SHIFT+CAPS, +8 KANA (+CAPS), +10 KANA+SHIFT,
; +12 GRPH, +14 CTRL. JIS layout, ASCII only: the KANA words repeat the plain and SHIFT ones
; (no katakana), GRPH gives no character, CTRL gives control codes for letters and @[\]^_.
; Keys without a character (cursor, function keys, unused codes) give 0 in the low byte.

        bits 16
        cpu 8086
        org 0

TEXT_VRAM       equ 0xa000      ; code word at 2*(row*80+column), attribute at +0x2000
ECHO_START      equ 2*(2*80)    ; row 2, column 0
SCREEN_END      equ 2*(25*80)

entry:                          ; E800:0000, INT 1Eh
        cli
        xor ax, ax
        mov ss, ax
        mov sp, 0x7c00
        sti
        cld
        push cs
        pop ds
        mov ax, 0x0a00          ; text mode: 25 rows, 80 columns
        int 0x18
        mov ah, 0x0c            ; text display on
        int 0x18
        mov ah, 0x16            ; fill text VRAM: DL code, DH attribute
        mov dx, 0xe120          ; spaces, white and visible
        int 0x18
        mov ah, 0x11            ; cursor on
        int 0x18
        mov ax, TEXT_VRAM
        mov es, ax
        mov si, banner
        xor di, di              ; row 0, column 0
        xor ah, ah              ; one-byte codes: high byte 0
.banner:
        lodsb
        test al, al
        jz .keys
        stosw
        jmp short .banner
.keys:
        mov di, ECHO_START
.next:
        mov dx, di              ; cursor on the next cell
        mov ah, 0x13
        int 0x18
        mov ah, 0x00            ; wait for a key: AH scan code, AL character
        int 0x18
        cmp al, 0x20
        jb .next
        cmp al, 0x7f
        jae .next
        xor ah, ah
        stosw
        cmp di, SCREEN_END
        jb .next
        mov di, ECHO_START
        jmp short .next

banner: db "J98 stand-in BIOS: no bootable disk. Keys typed are echoed below.", 0

        times 0x15900-($-$$) db 0
patch_area:                     ; 0x15900-0x15D1F: the patch file is loaded here
        times 0x16000-($-$$) db 0

; ---- key table ----
%assign code 0
%define K (code << 8)

%macro letter 1                 ; a letter key, %1 lower case
        dw K+%1, K+%1-0x20, K+%1-0x20, K+%1, K+%1, K+%1-0x20, K, K+%1-0x60
%assign code code+1
%endmacro

%macro sym 2-3 0                ; %1 plain, %2 with SHIFT, %3 with CTRL
        dw K+%1, K+%2, K+%1, K+%2, K+%1, K+%2, K, K+%3
%assign code code+1
%endmacro

%macro same 1                   ; the same character in every state
        times 8 dw K+%1
%assign code code+1
%endmacro

%macro none 0-1 1               ; %1 keys without a character
%rep %1
        times 8 dw K
%assign code code+1
%endrep
%endmacro

keys:
        same 0x1b               ; 00 ESC
        sym '1', '!'            ; 01
        sym '2', '"'
        sym '3', '#'
        sym '4', '$'
        sym '5', '%'
        sym '6', '&'
        sym '7', "'"
        sym '8', '('
        sym '9', ')'
        sym '0', '0'            ; 0A
        sym '-', '='            ; 0B
        sym '^', '~', 0x1e      ; 0C
        sym '\', '|', 0x1c      ; 0D yen key (5Ch)
        same 0x08               ; 0E BS
        same 0x09               ; 0F TAB
        letter 'q'              ; 10
        letter 'w'
        letter 'e'
        letter 'r'
        letter 't'
        letter 'y'
        letter 'u'
        letter 'i'
        letter 'o'
        letter 'p'
        sym '@', '`', 0x00      ; 1A
        sym '[', '{', 0x1b      ; 1B
        same 0x0d               ; 1C RETURN
        letter 'a'              ; 1D
        letter 's'
        letter 'd'
        letter 'f'
        letter 'g'
        letter 'h'
        letter 'j'
        letter 'k'
        letter 'l'
        sym ';', '+'            ; 26
        sym ':', '*'            ; 27
        sym ']', '}', 0x1d      ; 28
        letter 'z'              ; 29
        letter 'x'
        letter 'c'
        letter 'v'
        letter 'b'
        letter 'n'
        letter 'm'
        sym ',', '<'            ; 30
        sym '.', '>'            ; 31
        sym '/', '?'            ; 32
        sym '_', '_', 0x1f      ; 33
        same ' '                ; 34 SPACE
        none 4                  ; 35 XFER, 36 ROLL UP, 37 ROLL DOWN, 38 INS
        same 0x7f               ; 39 DEL
        none 6                  ; 3A up, 3B left, 3C right, 3D down, 3E HOME/CLR, 3F HELP
        same '-'                ; 40 keypad
        same '/'
        same '7'
        same '8'
        same '9'
        same '*'
        same '4'
        same '5'
        same '6'
        same '+'
        same '1'
        same '2'
        same '3'
        same '='
        same '0'
        same ','
        same '.'                ; 50
        none 0x1f               ; 51 NFER, 52-56 vf1-vf5, 60 STOP, 61 COPY, 62-6B f1-f10
%if code != 0x70 || $-keys != 0x700
%error key table size
%endif

        times 0x18000-($-$$) db 0
