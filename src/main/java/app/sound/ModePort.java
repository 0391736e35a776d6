/*
 * Stores a two-bit phase: writes keep bits 0-1 in phaseC, and reads return it with bit 6 set, so
 * writing 0xff reads back 0x43.
 */
package app.sound;

import app.memory.PortDevice;

/**
 * モード設定ポート
 */
final class ModePort extends PortDevice
{
	/**
	 * コンストラクタ
	 */
	ModePort(SoundCore owner)
	{
		super();
		this.owner = owner;
	}
	
	@Override
	public byte readByte(int port)
	{
		return (byte)(0x40 | this.owner.phaseC); // b6は常に1
	}
	
	@Override
	public void writeByte(int port, byte data)
	{
		this.owner.phaseC = data & 0x03; // b0-1のみ有効（他は読み飛ばし）
	}
	
	private SoundCore owner; // 所有元
}
