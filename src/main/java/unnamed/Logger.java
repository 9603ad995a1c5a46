/*
 * Each level method first formats its message with String.format, so format must be a valid
 * pattern for args, and then calls the matching Log method.
 */
package unnamed;

import android.util.Log;

/** Writes the recorder's log lines to android.util.Log, each message formatted with its args. */
public final class Logger
{
  public void verbose(String tag, String format, Object... args)
  {
    Log.v(tag, String.format(format, args));
  }

  public void debug(String tag, String format, Object... args)
  {
    Log.d(tag, String.format(format, args));
  }

  public void info(String tag, String format, Object... args)
  {
    Log.i(tag, String.format(format, args));
  }

  public void warn(String tag, String format, Object... args)
  {
    Log.w(tag, String.format(format, args));
  }

  public void error(String tag, String format, Object... args)
  {
    Log.e(tag, String.format(format, args));
  }

  /**
   * Logs the message, or "null" when the exception has none, together with the stack trace at
   * error level.
   */
  public void exception(String tag, Exception e)
  {
    Log.e(tag, String.valueOf(e.getMessage()), e);
  }
}
