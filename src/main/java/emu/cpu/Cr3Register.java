package emu.cpu;

/**
 * Register Slot E
 */
public final class Cr3Register extends RegisterValue {
}
