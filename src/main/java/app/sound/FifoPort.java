/*
 * Streams bytes through the owner's 32768-byte data buffer: reads take from writePos and writes
 * store at readPos, each index advancing by one and wrapping to 0 after 0x7fff.
 */
package app.sound;

import app.memory.PortDevice;

/**
 * データ転送ポート
 */
final class FifoPort extends PortDevice
{
	/**
	 * コンストラクタ
	 */
	FifoPort(SoundCore owner)
	{
		super();
		this.owner = owner;
	}
	
	@Override
	public byte readByte(int port)
	{
		final byte data = this.owner.soundBuffer.data[this.owner.soundBuffer.writePos++];
		this.owner.soundBuffer.writePos &= 0x7fff; // バッファサイズを32kに固定
		return data;
	}
	
	@Override
	public void writeByte(int port, byte data)
	{
		this.owner.soundBuffer.data[this.owner.soundBuffer.readPos++] = data;
		this.owner.soundBuffer.readPos &= 0x7fff; // バッファサイズを32kに固定
	}
	
	private SoundCore owner; // 所有元
}
