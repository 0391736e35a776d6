/*
 * Declares two tone type constants; typeN has ordinal 0 and typeM ordinal 1.
 */
package audio.synth;

public enum ToneType {
	typeN, typeM;
}
