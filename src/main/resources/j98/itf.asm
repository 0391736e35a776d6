; itf: the reset image of J98, this project's own firmware (not a copy of any maker's ROM).
; Build: nasm -f bin -o itf itf.asm   (0x8000 bytes)
;
; Machine loads it at ram[0x10000], which is seen at 0xF8000-0xFFFFF until port 0x43D
; selects the BIOS ROM. The CPU resets to F000:FFF0, image offset 0x7FF0, where the trap
; F1 00 runs Machine.init2: it sets the vectors, the BIOS data area, the disks and the
; ROM bank, and leaves CS:IP at 1FC0:0000 (the boot sector, or INT 1Eh into the BIOS),
; so nothing after the trap runs. The HLT loop after it only guards against a return.

        bits 16
        cpu 8086
        org 0

        times 0x7ff0-($-$$) db 0
reset:                          ; F000:FFF0
        db 0xf1, 0x00           ; trap: Machine.init2
.stop:  hlt
        jmp short .stop
        times 0x8000-($-$$) db 0
