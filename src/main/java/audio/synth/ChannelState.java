/*
 * Groups package-visible per-channel fields and keeps a reference to its owning Synthesizer.
 */
package audio.synth;

final class ChannelState {

	private Synthesizer owner;
	byte duty;
	byte length;
	int frequency;
	int[] buffer;
	int period;
	int timer;
	int rate;
	int position;

	ChannelState(Synthesizer owner) {
		this.owner = owner;
	}

}
