/*
 * Takes one control byte: with bit 7 clear it sets or resets a single bit of the owner's status
 * latch, and with bit 7 set it clears that latch and stores a new setting.
 */
package app.sound;

import app.memory.PortDevice;

/**
 * ビットセット／リセットと設定を受け付けるポート
 */
final class BitSetPort extends PortDevice
{
	/**
	 * コンストラクタ
	 */
	BitSetPort(MouseDevice owner)
	{
		super();
		this.owner = owner;
	}
	
	@Override
	public void writeByte(int port, byte data)
	{
		// data >>> 1 gives the bit number and bit 0 picks set or reset, while bits held in speedX
		// are kept; for example, 0x09 sets bit 4 (0x10).
		if(!((data & 0x80) != 0)) // b7がクリアされた場合
		{
			if((data & 1) != 0) // ビットセット
				this.owner.statusHandler.value = (byte)((this.owner.statusHandler.value & this.owner.speedX) | ((this.owner.statusHandler.value | (1 << (data >>> 1))) & ~this.owner.speedX));
			else // ビットリセット
				this.owner.statusHandler.value = (byte)((this.owner.statusHandler.value & this.owner.speedX) | ((this.owner.statusHandler.value & ~(1 << (data >>> 1))) & ~this.owner.speedX));
		}
		else // b7がセットされた場合
		{
			this.owner.statusHandler.value = 0x00; // クリア
			this.owner.speedY = data; // 設定保存
			// Only the 0x9b bits are compared: 0x90 lets every status bit change, 0x91 or 0x93
			// protect the low four, and any other pattern keeps speedX.
			switch(data & 0x9b)
			{
				case 0x90:
				{
					this.owner.speedX = 0;
					break;
				}
				case 0x91:
				case 0x93:
				{
					this.owner.speedX = 0xf;
					break;
				}
			}
		}
	}

	@Override
	public void writeWord(int port, short data)
	{
		// Word writes use only the low byte.
		this.writeByte(port, (byte)data);
	}

	private MouseDevice owner; // 所有元
}
