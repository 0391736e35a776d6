/*
 * Routes written bytes to flags or limit according to control bit 5, and reads return the low byte
 * of flags.
 */
package app.sound;

import app.memory.PortDevice;

/**
 * 値設定ポート
 */
final class ValuePort extends PortDevice
{
	/**
	 * コンストラクタ
	 */
	ValuePort(SoundCore owner)
	{
		super();
		this.owner = owner;
	}
	
	@Override
	public byte readByte(int port)
	{
		return (byte)this.owner.soundBuffer.flags;
	}
	
	@Override
	public void writeByte(int port, byte data)
	{
		// With bit 5 set, the unsigned byte is scaled by 128, so 0x10 gives a limit of 2048; with
		// bit 5 clear, flags takes the sign-extended byte.
		if((this.owner.soundBuffer.control & 0x20) == 0) // b5が0の場合
			this.owner.soundBuffer.flags = (int)data;
		else // b5が1の場合
			this.owner.soundBuffer.limit = (data & 0xff) << 7;
	}
	
	private SoundCore owner; // 所有元
}
