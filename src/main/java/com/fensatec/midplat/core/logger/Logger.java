package com.fensatec.midplat.core.logger;

import android.util.Log;

/**
 * Writes to android.util.Log, tagged with the simple name of the class that asked for the logger.
 */
public class Logger implements ILogger {
  private final String tag;

  private Logger(String tag) {
    this.tag = tag;
  }

  public static ILogger getLogger(Class<?> clazz) {
    // A new logger per call; loggers for one class share the same tag.
    return new Logger(clazz.getSimpleName());
  }

  @Override
  public void debug(String message) {
    Log.d(tag, message);
  }

  @Override
  public void debug(Throwable throwable) {
    Log.d(tag, throwable.toString(), throwable);
  }

  @Override
  public void warn(String message) {
    Log.w(tag, message);
  }

  @Override
  public void warn(Throwable throwable) {
    // This Log.w form writes the throwable alone, with no separate message.
    Log.w(tag, throwable);
  }

  @Override
  public void error(Throwable throwable) {
    Log.e(tag, throwable.toString(), throwable);
  }
}
