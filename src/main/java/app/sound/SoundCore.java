/*
 * Generates audio. advance converts CPU cycles to microseconds, steps the synth clock and calls
 * renderSamples in three cases: when the clock step returns true and scratch byte 0x27 has bit 2
 * or 3 set, when the PCM ring drains to its limit, or when more than 10000 microseconds have piled
 * up. renderSamples fills mixBuffer with interleaved left and right values at 44100 frames per
 * second, passes it to the clock's render, then adds PCM from soundBuffer resampled through
 * 32-times-wide sample rings. attach maps more port handlers as mode grows, and init must set a
 * nonzero rate before advance divides by it.
 */
package app.sound;

import app.bios.spi.InputHandler;
import app.memory.MemoryMap;
import app.memory.PortHandler;
import app.memory.MemoryBus;
import app.memory.synth.SynthClock;
import java.util.Arrays;

public final class SoundCore implements PortHandler {

    private final NullPort squareHandler;
    private final StatusPort sweepHandler;
    private final ChannelPort lengthHandler;
    private final CounterPort noiseHandler;
    private final SampleReadPort envelopeHandler;
    private final ModePort waveHandler;
    private final WaveformPort tempoHandler;
    private final ControlPort2 panHandler;
    private final ValuePort volumeHandler;
    private final FifoPort trimHandler;
    private final FlagPort resetHandler;

    private int mixBuffer[];

    final byte[] scratch;

    final SynthClock clock;

    private int sampleRate;
    final SoundBuffer soundBuffer;

    private final int mode;
    private final InputHandler source;

    private int pendingSamples;

    long elapsedTime;

    /**
     * Indexed by control bits 0 to 2, each entry is the number of ring entries averaged per output
     * frame. Each source sample fills 32 entries, so the source rate is 44100 times the entry
     * divided by 32: 32 gives 44100 and 8 gives 11025.
     */
    final static int buf[] = {32, 24, 16, 12, 8, 6, 4, 3};

    int phaseA;

    int phaseB;

    int phaseC;

    /**
     * elapsed is in microseconds. The whole backlog is rendered, and the part of a frame lost to
     * integer division is dropped when pendingSamples is cleared.
     */
    private void renderSamples(int elapsed) {

        // The number of interleaved values to produce, two per frame at 44100 frames per second.
        // Example: 10000 microseconds give 441 frames, so 882 values; 100 microseconds give 4
        // frames, so 8.
        int generated = elapsed * 441 / 10000 * 2;

        while (generated > 0) {

            // Each chunk is capped at mixBuffer's length.
            int sampleCount = generated > this.mixBuffer.length ? this.mixBuffer.length
                    : generated;

            // Cleared for each chunk, since the PCM mix below adds onto whatever is already there.
            Arrays.fill(this.mixBuffer, 0);

            this.clock.render(this.mixBuffer, sampleCount / 2);

            {
                int[] dest = this.mixBuffer;
                // PCM is mixed only when control bit 7 is set and the buffer is not muted.
                if ((this.soundBuffer.control & 128) != 0 && !this.soundBuffer.muted) {
                    int srcRate = buf[this.soundBuffer.control & 7];
                    int remainingDstCount = sampleCount / 2;
                    // Evaluates to 1, so _srcRate equals srcRate.
                    int destValue = 1 * 44100 / 44100;
                    int _srcRate = srcRate * destValue;

                    while (remainingDstCount != 0) {

                        int unitSize = remainingDstCount > 1024 ? 1024 : remainingDstCount;
                        // The number of source samples to decode for this unit: its ring entries
                        // plus offset, divided by 32. Example: 1024 frames at rate 16 with offset
                        // 0 need 512 samples.
                        int count = unitSize * _srcRate + this.soundBuffer.offset >> 5;
                        remainingDstCount -= unitSize;
                        // Flag bit 6 selects 8-bit samples, one byte per channel scaled by 128;
                        // otherwise each channel takes a 16-bit big-endian pair.
                        if ((this.soundBuffer.flags & 64) != 0) {
                            for (int i = 0; i < count; i++) {
                                byte sample;
                                byte[] _data = this.soundBuffer.data;
                                SoundBuffer _dst = this.soundBuffer;
                                int next = _dst.writePos + 1;
                                _dst.writePos = next;
                                sample = _data[next - 1];
                                // The data cursor wraps at 32768.
                                this.soundBuffer.writePos &= 32767;

                                int[] _leftSamples = this.soundBuffer.leftSamples;
                                int _leftWrite = this.soundBuffer.leftWrite;
                                int _sample = sample << 7;
                                // Each source sample is repeated over 32 ring entries, so an
                                // output frame can average any whole number of entries.
                                for (int end = _leftWrite + 32, _i = _leftWrite; _i < end; _i++) {
                                    _leftSamples[_i] = _sample;
                                }//填充音频样本
                                this.soundBuffer.leftWrite += 32;
                                this.soundBuffer.leftWrite &= 65535;

                                byte sample1;
                                byte[] _data1 = this.soundBuffer.data;
                                SoundBuffer _dst1 = this.soundBuffer;
                                next = _dst1.writePos + 1;
                                _dst1.writePos = next;
                                sample1 = _data1[next - 1];
                                this.soundBuffer.writePos &= 32767;

                                int[] _rightSamples = this.soundBuffer.rightSamples;
                                int _rightWrite = this.soundBuffer.rightWrite;
                                int _sample1 = sample1 << 7;
                                for (int end = _rightWrite + 32, _i = _rightWrite; _i < end; _i++) {
                                    _rightSamples[_i] = _sample1;
                                }//填充音频样本
                                this.soundBuffer.rightWrite += 32;
                                this.soundBuffer.rightWrite &= 65535;
                            }
                        } else {
                            for (int i = 0; i < count; i++) {
                                int sample;
                                byte[] _data = this.soundBuffer.data;
                                SoundBuffer _dst = this.soundBuffer;
                                int next = _dst.writePos + 1;
                                _dst.writePos = next;
                                sample = _data[next - 1];
                                this.soundBuffer.writePos &= 32767;
                                sample <<= 8;
                                byte[] _data1 = this.soundBuffer.data;
                                SoundBuffer _dst1 = this.soundBuffer;
                                int nextLow = _dst1.writePos + 1;
                                _dst1.writePos = nextLow;
                                // The high byte keeps its sign and the low byte is unsigned.
                                // Example: 0x12 then 0x34 give 0x1234; 0xFF then 0x00 give -256.
                                sample |= _data1[nextLow - 1] & 0xff;
                                this.soundBuffer.writePos &= 32767;

                                int[] _leftSamples = this.soundBuffer.leftSamples;
                                int _leftWrite = this.soundBuffer.leftWrite;
                                int _sample = sample;
                                for (int end = _leftWrite + 32, _i = _leftWrite; _i < end; _i++) {
                                    _leftSamples[_i] = _sample;
                                }//填充音频样本
                                this.soundBuffer.leftWrite += 32;
                                this.soundBuffer.leftWrite &= 65535;

                                int sample2;
                                byte[] _data2 = this.soundBuffer.data;
                                SoundBuffer _dst2 = this.soundBuffer;
                                next = _dst2.writePos + 1;
                                _dst2.writePos = next;
                                sample2 = _data2[next - 1];
                                this.soundBuffer.writePos &= 32767;
                                sample2 <<= 8;
                                byte[] _data3 = this.soundBuffer.data;
                                SoundBuffer _dst3 = this.soundBuffer;
                                int nextLow2 = _dst3.writePos + 1;
                                _dst3.writePos = nextLow2;
                                sample2 |= _data3[nextLow2 - 1] & 0xff;
                                this.soundBuffer.writePos &= 32767;

                                int[] _rightSamples = this.soundBuffer.rightSamples;
                                int _rightWrite = this.soundBuffer.rightWrite;
                                int _sample2 = sample2;
                                for (int end = _rightWrite + 32, _i = _rightWrite; _i < end; _i++) {
                                    _rightSamples[_i] = _sample2;
                                }//填充音频样本
                                this.soundBuffer.rightWrite += 32;
                                this.soundBuffer.rightWrite &= 65535;
                            }
                        }
                        // Each output frame averages _srcRate ring entries and scales the result
                        // by 20/32, with a small rounding bias. Example: an 8-bit sample of 100
                        // fills entries with 12800 and adds 8000.
                        for (int i = 0; i < unitSize; i++) {
                            int leftSample = 0;
                            int rightSample = 0;
                            for (int j = 0; j < _srcRate; j++) {
                                int sl = this.soundBuffer.leftSamples[this.soundBuffer.leftRead++];
                                int sr = this.soundBuffer.rightSamples[this.soundBuffer.rightRead++];
                                leftSample += sl;
                                rightSample += sr;
                                this.soundBuffer.leftRead &= 65535;
                                this.soundBuffer.rightRead &= 65535;
                            }

                            // Added rather than stored, so the PCM sits on top of what mixBuffer
                            // already holds.
                            dest[i*2+0] += (leftSample * 10*2 + 10*2)
                                    / (32 * _srcRate);
                            dest[i*2+1] += (rightSample * 10*2 + 10*2)
                                    / (32 * _srcRate);
                        }

                        // offset is 64 minus the entries written but not yet read, so a larger
                        // backlog means fewer samples are decoded for the next unit. Subtraction
                        // binds tighter than &, so the difference is masked to the ring size.
                        // Example: 96 pending entries give offset -32, one sample fewer.
                        this.soundBuffer.offset = -((this.soundBuffer.leftWrite - this.soundBuffer.leftRead & 65535) - 32 * 2);
                    }

                }

            }

            generated -= sampleCount;
        }

        // Everything has been rendered, so the backlog starts again at zero.
        this.pendingSamples = 0;

    }

    public SoundCore(InputHandler source, int mode) {
        this.scratch = new byte[512];
        // 176400 ints hold two seconds of interleaved stereo at 44100 frames per second.
        this.mixBuffer = new int[176400];
        this.source = source;
        this.mode = mode;
        this.clock = new SynthClock();
        this.soundBuffer = new SoundBuffer(this);
        this.squareHandler = new NullPort(this);
        this.lengthHandler = new ChannelPort(this);
        this.noiseHandler = new CounterPort(this);
        this.envelopeHandler = new SampleReadPort(this);
        this.waveHandler = new ModePort(this);
        this.tempoHandler = new WaveformPort(this);
        this.panHandler = new ControlPort2(this);
        this.volumeHandler = new ValuePort(this);
        this.trimHandler = new FifoPort(this);
        this.resetHandler = new FlagPort(this);
        this.sweepHandler = new StatusPort(this);
    }

    /**
     * Returns false when mode is 0. Returns true when it rendered because of the clock condition
     * or the drain condition; rendering after the 10000-microsecond flush returns false.
     */
    public final boolean advance(int cycles) {
        if (this.mode == 0)
            return false;
        // Microseconds for these cycles, computed in long to avoid overflow; sampleRate comes from
        // init and must be nonzero. Example: 3580 cycles at 3580000 Hz give 1000.
        int delay = (int) (1000000L * cycles / this.sampleRate);
        this.elapsedTime += (long) delay;
        this.pendingSamples += delay;
        // clock.step runs on every call; rendering here also needs bit 2 or 3 of scratch byte
        // 0x27.
        if (this.clock.step(delay) && (this.scratch[0x27] & 12) != 0) {
            this.renderSamples(this.pendingSamples);
            return true;
        }
        boolean drained;
        // buffered data at or below the limit: set bit 0x10 of the control byte
        if ((this.soundBuffer.readPos - this.soundBuffer.writePos & 32767) <= this.soundBuffer.limit
                && (this.soundBuffer.control & 32) != 0) {
            // Only checked while control bit 5 is set. The mask wraps the distance between the
            // positions; example: readPos 10 and writePos 32760 give 18.
            this.soundBuffer.control |= 16;
            drained = true;
        } else {
            drained = false;
        }
        if (drained) {
            this.renderSamples(this.pendingSamples);
            return true;
        }
        // More than 10000 microseconds (441 frames) unrendered forces a render, so the backlog
        // stays bounded.
        if (this.pendingSamples > 10000) {
            this.renderSamples(this.pendingSamples);
        }
        return false;
    }

    /**
     * rate is stored before the readiness check, so a false return still leaves sampleRate set;
     * the other state is cleared only when the clock is ready.
     */
    @Override
    public final boolean init(int rate) {
        this.sampleRate = rate;
        if (this.clock.isReady()) {
            int i = 0;
            int n = 512;
            while (i < n) {
                this.scratch[i] = 0;
                ++i;
            }
            this.phaseC = 0;
            this.phaseA = 0;
            this.phaseB = 0;
            this.elapsedTime = 0L;
            this.pendingSamples = 0;
            return true;
        }
        return false;
    }

    @Override
    public final boolean attach(MemoryBus ports, MemoryMap map) {
        // squareHandler takes every port of the 0x88, 0x188, 0x288 and 0x388 groups that no other
        // handler takes. A positive mode adds two handlers, and mode 2 or more adds eight further
        // handlers.
        ports.mapPort(0x88, this.squareHandler);
        ports.mapPort(0x8A, this.squareHandler);
        if (this.mode > 0) {
            ports.mapPort(0x188, this.sweepHandler);
            ports.mapPort(0x18A, this.lengthHandler);
            if (this.mode >= 2) {
                ports.mapPort(0x18C, this.noiseHandler);
                ports.mapPort(0x18E, this.envelopeHandler);
                {
                    ports.mapPort(0xA460, this.waveHandler);
                }
                {
                    ports.mapPort(0xA466, this.tempoHandler);
                }
                {
                    ports.mapPort(0xA468, this.panHandler);
                }
                {
                    ports.mapPort(0xA46A, this.volumeHandler);
                }
                {
                    ports.mapPort(0xA46C, this.trimHandler);
                }
                {
                    ports.mapPort(0xA66E, this.resetHandler);
                }
            }
        } else {
            ports.mapPort(0x188, this.squareHandler);
            ports.mapPort(0x18A, this.squareHandler);
        }
        ports.mapPort(0x288, this.squareHandler);
        ports.mapPort(0x28A, this.squareHandler);
        ports.mapPort(0x388, this.squareHandler);
        ports.mapPort(0x38A, this.squareHandler);
        return true;
    }

}
