/*
 * Answers every read with 0xff and drops every write, for a port with no device behind it.
 */
package app.sound;

import app.memory.PortDevice;

/**
 * 接続先無しポート
 */
final class NullPort extends PortDevice
{
	/**
	 * コンストラクタ
	 */
	NullPort(SoundCore owner)
	{
		super();
		this.owner = owner;
	}
	
	@Override
	public byte readByte(int port)
	{
		return (byte)0xff;
	}
	
	@Override
	public void writeByte(int port, byte data)
	{
		// 何もしない
		return;
	}
	
	private SoundCore owner; // 所有元
}
