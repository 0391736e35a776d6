/*
 * Forwards each written byte to the owner's setHalf; reads are not overridden.
 */
package app.sound;

import app.memory.PortDevice;

/**
 * コマンド送信ポート
 */
final class CommandPort2 extends PortDevice
{
	/**
	 * コンストラクタ
	 */
	CommandPort2(ChipMemory owner)
	{
		super();
		this.owner = owner;
	}
	
	@Override
	public void writeByte(int port, byte data)
	{
		this.owner.setHalf(data);
	}

	private ChipMemory owner; // 所有元
}
