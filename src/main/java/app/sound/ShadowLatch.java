package app.sound;

import app.memory.PortDevice;

/**
 * 書き込み用ラッチレジスタ
 */
final class ShadowLatch extends PortDevice
{
	/**
	 * コンストラクタ
	 */
	ShadowLatch(MouseDevice owner)
	{
		super();
		this.owner = owner;
	}
	
	@Override
	public byte readByte(int port)
	{
		return this.value;
	}
	
	@Override
	public void writeByte(int port, byte data)
	{
		// On a 0-to-1 transition of bit 7, the current deltas are latched into latchX and
		// latchY and then zeroed.
		if(!((this.value & 0x80) != 0) && ((data & 0x80) != 0)) // STARTビットが0→1にセットされたのを検出
		{
			this.owner.latchX = this.owner.deltaX;
			this.owner.latchY = this.owner.deltaY;
			this.owner.deltaX = 0;
			this.owner.deltaY = 0;
		}
		// For example, with speedX 0x0f the low nibble keeps its old value and only the high
		// nibble takes data.
		this.value = (byte)((this.value & this.owner.speedX) | (~this.owner.speedX & data)); // speedXのビットは書き換えない
	}

	@Override
	public void writeWord(int port, short data)
	{
		this.writeByte(port, (byte)data);
	}

	private MouseDevice owner; // 所有元
	byte value = 0;
}
