/*
 * Holds an index kept in range by setIndex, a size, three public int arrays and four helpers, each
 * built with a reference to this state.
 */
package app.sound;

public final class AudioState {
   int index;
   int size;
   public int[] red;
   public int[] green;
   public int[] blue;
   final Timer indexWriter = new Timer(this);
   final RedWriter redWriter = new RedWriter(this);
   final GreenWriter greenWriter = new GreenWriter(this);
   final BlueWriter blueWriter = new BlueWriter(this);

   public final void setIndex(int value) {
      // Masks with size - 1, so a power-of-two size wraps the value: size 8 and value 10 give 2.
      this.index = this.size - 1 & value;
   }
}
