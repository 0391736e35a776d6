package app.sound;

import app.memory.PortDevice;

/**
 * 4bit単位の読み込みポート
 */
final class NibblePort extends PortDevice
{
	/**
	 * コンストラクタ
	 */
	NibblePort(MouseDevice owner)
	{
		super();
		this.owner = owner;
	}
	
	@Override
	public byte readByte(int port)
	{
		// The high nibble keeps the last written value, 0xe0 by default.
		this.value &= 0xf0; // 下位4bitクリア
		// While status bit 7 is clear, every read relatches the deltas and clears the nibble it
		// returns from them.
		if(!((this.owner.statusHandler.value & 0x80) != 0)) // b7が0の場合
		{
			this.owner.latchX = this.owner.deltaX;
			this.owner.latchY = this.owner.deltaY;
		}

		// Status bits 5-6 select X low, X high, Y low or Y high. For example, latchX 0x3c with
		// select 0x20 reads 0xe3.
		switch(this.owner.statusHandler.value & 0x60)
		{		
			case 0x00:
			{
				this.value |= this.owner.latchX & 0xf; // 下位4ビット
				if(!((this.owner.statusHandler.value & 0x80) != 0)) // b7が0の場合
					this.owner.deltaX &= ~0x0f; // XOFFSET下位4bitリセット
				break;
			}
			case 0x20:
			{
				this.value |= (this.owner.latchX >>> 4) & 0xf; // 上位4ビット
				if(!((this.owner.statusHandler.value & 0x80) != 0)) // b7が0の場合
					this.owner.deltaX &= 0x0f; // XOFFSET上位4bitリセット
				break;
			}
			case 0x40:
			{
				this.value |= this.owner.latchY & 0xf; // 下位4ビット
				if(!((this.owner.statusHandler.value & 0x80) != 0)) // b7が0の場合
					this.owner.deltaY &= ~0x0f; // YOFFSET下位4bitリセット
				break;
			}
			case 0x60:
			{
				this.value |= (this.owner.latchY >>> 4) & 0xf; // 上位4ビット
				if(!((this.owner.statusHandler.value & 0x80) != 0)) // b7が0の場合
					this.owner.deltaY &= 0x0f; // YOFFSET上位4bitリセット
				break;
			}
		}
		return this.value;
	}
	
	@Override
	public void writeByte(int port, byte data)
	{
		this.value = data;
	}
	
	private MouseDevice owner; // 所有元
	byte value = (byte)0xe0; // デフォルト値
}
