/*
 * Debug and warn levels take messages or throwables; error takes throwables only.
 */
package com.fensatec.midplat.core.logger;

public interface ILogger {
  void debug(String message);

  void debug(Throwable throwable);

  void warn(String message);

  void warn(Throwable throwable);

  void error(Throwable throwable);
}
