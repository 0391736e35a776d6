/*
 * Reuses CpuException objects: obtain takes the oldest pooled instance or allocates a new one, and
 * recycle puts it back.
 */
package emu.cpu;

import java.util.Vector;

public final class ExceptionPool {
  private static final Vector pool = new Vector();
  public static CpuException obtain(int vector, int errorCode) {
    CpuException result;
    if (pool.size() == 0) {
      result = new CpuException(pool);
    } else {
      result = (CpuException) pool.remove(0);
    }
    result.init(vector, errorCode);
    // Refreshes the stack trace, which a reused instance would otherwise keep from its earlier
    // throw.
    result.fillInStackTrace();
    return result;
  }
  public static void recycle(CpuException ex) {
    ex.pool.add(ex);
  }
}
