/*
 * Groups two tone channels, an interrupt arbiter and four port devices. init resets both tone
 * channels and ignores the clock, and attach registers the four devices at ports 0x00, 0x02, 0x08
 * and 0x0a. Both methods return true.
 */
package app.sound;

import app.memory.MemoryBus;
import app.memory.MemoryMap;
import app.memory.PortHandler;

/**
 * ポート0x00, 0x02, 0x08, 0x0aに接続するデバイス群
 */
public final class SoundChip2 implements PortHandler
{
	public final ToneChannelB master = new ToneChannelB(this);
	public final ToneChannelA slave = new ToneChannelA(this);
	/**
	 * Each port device receives this object as its owner, which gives it access to the public
	 * channels and arbiter.
	 */
	private final SweepPort channelA = new SweepPort(this); // 0x00
	private final NoisePort channelB = new NoisePort(this); // 0x02
	private final DmcPort channelC = new DmcPort(this); // 0x08
	private final NoiseRegPort channelD = new NoiseRegPort(this); // 0x0a
	public final InterruptArbiter arbiter = new InterruptArbiter(this);

	@Override
	public boolean init(int clock)
	{
		this.master.reset();
		this.slave.reset();
		return true;
	}

	@Override
	public boolean attach(MemoryBus bus, MemoryMap map)
	{
		bus.mapPort(0x00, this.channelA);
		bus.mapPort(0x02, this.channelB);
		bus.mapPort(0x08, this.channelC);
		bus.mapPort(0x0a, this.channelD);
		return true;
	}
}
