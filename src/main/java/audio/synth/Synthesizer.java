package audio.synth;

/**
 * The owner that ChannelState records.
 */
final class Synthesizer {
}
