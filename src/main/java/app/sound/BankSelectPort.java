/*
 * Maps a written byte to the owner's position: 0xc0 or 0xe0 selects 1, and 0x80 or 0xa0 selects 0.
 */
package app.sound;

import app.memory.PortDevice;

/**
 * DIPスイッチのバンク選択ポート
 */
final class BankSelectPort extends PortDevice
{
	/**
	 * コンストラクタ
	 */
	BankSelectPort(DeviceSetup owner)
	{
		super();
		this.owner = owner;
	}
	
	@Override
	public void writeByte(int port, byte data)
	{
		// Any other value is printed in hex to standard error and leaves position as it was.
		if(data == (byte)0xc0 || data == (byte)0xe0)
			this.owner.position = 1;
		else if(data == (byte)0x80 || data == (byte)0xa0)
			this.owner.position = 0;
		else
			System.err.println(String.format("SDIPSWBankSelect: data=0x%02x", Integer.valueOf(data & 0xff)));
		return;
	}

	private DeviceSetup owner; // 所有元
}
