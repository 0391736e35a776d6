package emu.cpu;

/**
 * Register Slot D
 */
public final class RegisterSlotD extends RegisterValue {
}
