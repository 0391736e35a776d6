package emu.cpu;

/**
 * Register Slot E
 */
public final class RegisterSlotE extends RegisterValue {
}
