/*
 * Six envelope stage constants; declaration order fixes their ordinal values.
 */
package audio.synth;

enum EnvelopeStage {
	next, attack, decay, sustain, release, off;
}
