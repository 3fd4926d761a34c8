/*
 * Forwards each call to android.util.Log at debug, info, warn or error level. The tag is built by
 * tag(), and for the format variants the message is built by String.format in the default locale.
 */
package transport;

import android.util.Log;

/** Simple wrapper around android.util.Log that prefixes the tag with "TransportRuntime.". */
public final class TransportLog {
  private TransportLog() {}

  public static void debug(String tag, String msg) {
    Log.d(tag(tag), msg);
  }

  public static void debugWithOne(String tag, String format, Object obj) {
    Log.d(tag(tag), String.format(format, obj));
  }

  public static void debugWithTwo(String tag, String format, Object obj1, Object obj2) {
    Log.d(tag(tag), String.format(format, obj1, obj2));
  }

  /**
   * Example: format "%d of %d" with 3 and 5 logs "3 of 5".
   */
  public static void debugVarargs(String tag, String format, Object... objs) {
    Log.d(tag(tag), String.format(format, objs));
  }

  public static void error(String tag, String msg, Throwable tr) {
    Log.e(tag(tag), msg, tr);
  }

  private static String tag(String tag) {
    return "TransportRuntime." + tag;
  }

  public static void info(String tag, String msg) {
    Log.i(tag(tag), msg);
  }

  public static void warn(String tag, String format, Object obj) {
    Log.w(tag(tag), String.format(format, obj));
  }
}
