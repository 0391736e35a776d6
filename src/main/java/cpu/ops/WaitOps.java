/*
 * Prints WAIT to standard output whenever announce is called; it holds no state.
 */
package cpu.ops;

public final class WaitOps {

    public static void announce(){
        System.out.println("WAIT");
    }
}
