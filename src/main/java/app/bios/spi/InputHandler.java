package app.bios.spi;

/**
 * The host's input side, which the platform supplies to the machine; it declares no methods.
 */
public interface InputHandler {
}
