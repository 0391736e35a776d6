package emu.cpu;

/**
 * Control register 3
 */
public final class Cr3Register extends RegisterValue {
}
