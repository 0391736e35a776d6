/*
 * Holds the sound buffer's control byte: reads return it, and writes store it with bit 4 cleared
 * and reset the buffer whenever bit 3 is set.
 */
package app.sound;

import java.util.Arrays;
import app.memory.PortDevice;

/**
 * バッファ制御ポート
 */
final class ControlPort2 extends PortDevice
{
	/**
	 * コンストラクタ
	 */
	ControlPort2(SoundCore owner)
	{
		super();
		this.owner = owner;
	}
	
	@Override
	public byte readByte(int port)
	{
		return this.owner.soundBuffer.control;
	}
	
	@Override
	public void writeByte(int port, byte data)
	{
		this.owner.soundBuffer.control = (byte)(data & ~0x10); // b4は常にクリアして保存
		// Reset empties the data and sample arrays, zeroes both positions and the offset, and
		// starts the left and right write indices 64 ahead of their read indices.
		if((this.owner.soundBuffer.control & 8) != 0) {
			Arrays.fill(this.owner.soundBuffer.data, (byte)0x00);
			this.owner.soundBuffer.writePos = 0;
			this.owner.soundBuffer.readPos = 0;
			Arrays.fill(this.owner.soundBuffer.leftSamples, 0);
			Arrays.fill(this.owner.soundBuffer.rightSamples, 0);
			this.owner.soundBuffer.rightRead = this.owner.soundBuffer.leftRead = 0;
			this.owner.soundBuffer.rightWrite = this.owner.soundBuffer.leftWrite = 64;
			this.owner.soundBuffer.offset = 0;
		}
	}
	
	private SoundCore owner; // 所有元
}
