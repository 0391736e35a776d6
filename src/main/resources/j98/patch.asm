; patch: the BIOS trap table of J98, this project's own firmware (not a copy of any maker's ROM).
; Build: nasm -f bin -o patch patch.asm
;
; Machine loads it at BIOS ROM offset 0x15900 (over the bios image), seen at FD80:0100;
; init2 points vector n (0..31) at FD80:0100+0x20*n, so the stub for vector n is the 32 bytes
; at offset 0x20*n, and vector A0 at FD80:0500, offset 0x400. Stubs that outgrow 32 bytes go
; on past offset 0x420; it ends well short of the key table at ROM offset 0x16000.
;
; F1 01 n is the trap to Machine.callBios(n); while the service sets `halted` the trap steps
; IP back 3 bytes, so it runs again. Services other than 08 and 09 write the current flags
; over the caller's saved flags at SS:SP+4, so the stubs push nothing before the trap, and
; STI first so the caller returns with interrupts on; for INT 18h AH 00 this also lets IRQ1
; in while the trap repeats, waiting for a key. Hardware interrupts (master 08-0F, slave
; 10-17) end with a non-specific EOI (0x20) to the master at port 0x00, for the slave first
; to the slave at port 0x08.
;
; The single-shot timer: after INT 1Ch AH 02 (the INT 07 vector and the count at 0:058A), the
; stub starts counter 0 for 10 ms ticks at the machine's clock (0:0501 bit 7) and unmasks IR0;
; each IRQ0 lowers the count, and the one that brings it to 0 masks IR0 again and calls INT 07.

        bits 16
        cpu 8086
        org 0x100

%macro vector 1                 ; start the stub for vector %1
        times 0x20*(%1)-($-$$) db 0
%endmacro

%macro trap 1                   ; F1 01 nn: Machine.callBios(nn)
        db 0xf1, 0x01, %1
%endmacro

%macro plain 1                  ; nothing serves it
        vector %1
        iret
%endmacro

%macro service 1                ; a BIOS service served by callBios
        vector %1
        sti
        trap %1
        iret
%endmacro

%macro master 1-2               ; master IRn, optionally served by callBios first
        vector %1
%ifidn %2, served
        trap %1
%endif
        push ax
        mov al, 0x20
        out 0x00, al
        pop ax
        iret
%endmacro

%macro slave 1                  ; slave IRn
        vector %1
        push ax
        mov al, 0x20
        out 0x08, al
        out 0x00, al
        pop ax
        iret
%endmacro

%assign n 0
%rep 8                          ; 00-07: CPU exceptions and INT 00-07
        plain n
%assign n n+1
%endrep
        vector 0x08             ; IRQ0 interval timer: the count at 0x58A
        trap 0x08
        push ax
        mov al, 0x20
        out 0x00, al
        push ds
        xor ax, ax
        mov ds, ax
        cmp [0x58a], ax
        jne .wait
        jmp timer_end
.wait:  pop ds
        pop ax
        iret
        master 0x09, served     ; IRQ1 keyboard: key into the queue at 0x502
        master 0x0a             ; IRQ2 vsync
        master 0x0b
        master 0x0c
        master 0x0d, served     ; callBios(0x0D) stops the CPU (shutdown)
        master 0x0e
        master 0x0f
%assign n 0x10
%rep 8                          ; 10-17: slave IR0-7 (IR4 sound, IR5 mouse)
        slave n
%assign n n+1
%endrep
        service 0x18            ; keyboard, CRT and graphics
        plain 0x19
        service 0x1a            ; printer
        service 0x1b            ; hard disk
        vector 0x1c             ; calendar and interval timer
        sti
        trap 0x1c
        cmp ah, 0x02
        jne .done
        jmp timer_start
.done:  iret
        plain 0x1d
        plain 0x1e              ; init2 points vector 1E at the bios (E800:0000) instead
        service 0x1f            ; extended memory moves
        times 0x400-($-$$) db 0 ; vector A0, FD80:0500: nothing serves it
        iret
        times 0x420-($-$$) db 0

timer_start:                    ; INT 1Ch AH 02: counter 0 for 10 ms ticks, IR0 unmasked
        push ax
        push ds
        xor ax, ax
        mov ds, ax
        mov al, 0x36            ; counter 0, low then high byte, mode 3
        out 0x77, al
        mov ax, 19968           ; 1.9968 MHz
        test byte [0x501], 0x80
        jz .set
        mov ax, 24576           ; 2.4576 MHz
.set:   out 0x71, al
        mov al, ah
        out 0x71, al
        in al, 0x02
        and al, 0xfe
        out 0x02, al
        pop ds
        pop ax
        iret

timer_end:                      ; the count reached 0: IR0 masked, INT 07 called once
        in al, 0x02
        or al, 0x01
        out 0x02, al
        int 0x07
        pop ds
        pop ax
        iret
