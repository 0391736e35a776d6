/*
 * Carries an emulated CPU exception as a vector number and an error code. init fills both fields,
 * so ExceptionPool can reuse an instance through the pool it holds. getMnemonic names the vector
 * for messages.
 */
package emu.cpu;

import java.util.Vector;

public final class CpuException extends Exception {
  /**
   * Stays 0 until init runs; -1 is the value getMnemonic reports as "Shutdown".
   */
  private int vector;
  private int errorCode;
  /**
   * The shared list this instance goes back to when it is recycled.
   */
  final Vector pool;
  public CpuException(Vector pool) {
    this.pool = pool;
  }
  public final int getVector() {
    return vector;
  }
  /**
   * ExceptionPool.obtain calls this on every reuse, so both fields are overwritten each time.
   */
  public final void init(int vector, int errorCode) {
    this.vector = vector;
    this.errorCode = errorCode;
  }
  public final String getMnemonic() {
    String result;
    // Vectors missing from the table, such as 2, 9 and 15, give "Unknown".
    switch (vector) {
      case -1: result = "Shutdown"; break;
      case 0: result = "#DE"; break;
      case 1: result = "#DB"; break;
      case 3: result = "#BP"; break;
      case 4: result = "#OF"; break;
      case 5: result = "#BR"; break;
      case 6: result = "#UD"; break;
      case 7: result = "#NM"; break;
      case 8: result = "#DF"; break;
      case 10: result = "#TS"; break;
      case 11: result = "#NP"; break;
      case 12: result = "#SS"; break;
      case 13: result = "#GP"; break;
      case 14: result = "#PF"; break;
      case 16: result = "#MF"; break;
      case 17: result = "#AC"; break;
      case 18: result = "#MC"; break;
      case 19: result = "#XF"; break;
      default:
        result = "Unknown";
    }
    return result;
  }
  public final int getErrorCode() {
    return errorCode;
  }
}
