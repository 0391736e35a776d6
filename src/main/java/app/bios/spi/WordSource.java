package app.bios.spi;

/**
 * Source of int words that callers read through getWords.
 */
public interface WordSource {

    /**
     * Returns the words of this source.
     */
    int[] getWords();

}
