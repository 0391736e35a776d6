/*
 * Holds a byte in value, starting at 0, and overrides no port access of its own.
 */
package app.sound;

import app.memory.PortDevice;

/**
 * ラッチレジスタ
 */
final class LatchRegister extends PortDevice
{
	/**
	 * コンストラクタ
	 */
	LatchRegister(MouseDevice owner)
	{
		super();
		this.owner = owner;
	}

	private MouseDevice owner; // 所有元
	byte value = 0;
}
