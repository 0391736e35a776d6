/*
 * Interface with two calls: nextValue returns an int and hasMore returns a boolean.
 */
package app.memory;

public interface TransferSource {

    int nextValue();
    boolean hasMore();
}
