/*
 * Empty input handler that the emulator view passes to the machine.
 */
package platform.android;

import app.bios.spi.InputHandler;

public final class NoOpInputHandler implements InputHandler {}
