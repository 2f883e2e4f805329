package app.logging;

import android.util.Log;

import net.openid.appauth.Preconditions;

/**
 * Logger which delegates to a `LogSink` instance.
 */
public final class AppAuthLogger {

  private static final String TAG = "AppAuth";

  private final LogSink sink;
  private final int level;

  private static AppAuthLogger instance;

  /**
   * Creates the logger. Automatically determines the actual log level based on the currently
   * set log level using `LogSink#isLoggable()`.
   */
  AppAuthLogger(LogSink sink) {
    this.sink = Preconditions.checkNotNull(sink);

    // Scans down from ASSERT while the sink accepts each priority, so the loop stops at the first
    // priority it refuses. The start point matters: a level is found only if every priority above
    // it is also loggable.
    int loggableLevel = Log.ASSERT;
    while (loggableLevel >= Log.VERBOSE &&
        this.sink.isLoggable(TAG, loggableLevel)) {
      loggableLevel--;
    }

    // One above the first refused priority. Example: DEBUG (3) and higher loggable, VERBOSE (2)
    // refused, gives level 3. If everything down to VERBOSE is loggable the loop ends at 1, giving
    // 2. If ASSERT is refused the result is 8 and nothing is ever printed.
    this.level = loggableLevel + 1;
  }

  /**
   * Logs a debug message.
   */
  public static void debug(String message, Object... args) {
    getInstance().log(Log.DEBUG, null, message, args);
  }

  /**
   * Logs a debug message with stacktrace.
   */
  public static void debug(Throwable throwable, String message, Object... args) {
    getInstance().log(Log.DEBUG, throwable, message, args);
  }

  /**
   * Logs an error message.
   */
  public static void error(String message, Object... args) {
    getInstance().log(Log.ERROR, null, message, args);
  }

  /**
   * Logs an error message with stacktrace.
   */
  public static void error(Throwable throwable, String message, Object... args) {
    getInstance().log(Log.ERROR, throwable, message, args);
  }

  /**
   * Gets the singleton instance. Uses `LogcatPrinter` by default.
   */
  public static synchronized AppAuthLogger getInstance() {
    // Synchronized and lazily created, so every caller shares one logcat-backed instance.
    if (instance == null) {
      instance = new AppAuthLogger(LogcatPrinter.INSTANCE);
    }

    return instance;
  }

  /**
   * Logs an info message.
   */
  public static void info(String message, Object... args) {
    getInstance().log(Log.INFO, null, message, args);
  }

  /**
   * Logs a warning message.
   */
  public static void warn(String message, Object... args) {
    getInstance().log(Log.WARN, null, message, args);
  }

  public void log(int priority, Throwable throwable, String message, Object... args) {
    // Drops calls below the level before formatting, so filtered calls pay no String.format cost.
    if (level > priority) {
      return;
    }

    // Formats only when arguments are given; a message without arguments goes out as-is, so a
    // literal '%' in it stays harmless.
    if (args != null && args.length >= 1) {
      message = String.format(message, args);
    }
    if (throwable != null) {
      // The stack trace follows the message on its own line, in the same log entry.
      message += "\n" + sink.getStackTraceString(throwable);
    }

    sink.println(priority, TAG, message);
  }

  /**
   * Sink for a concrete log implementation.
   */
  public interface LogSink {
    boolean isLoggable(String tag, int level);
    void println(int priority, String tag, String message);
    String getStackTraceString(Throwable throwable);
  }

  /**
   * Instance of `LogSink` which uses Android logcat directly.
   */
  private static final class LogcatPrinter implements LogSink {
    private static final LogcatPrinter INSTANCE = new LogcatPrinter();

    @Override
    public boolean isLoggable(String tag, int level) {
      return Log.isLoggable(tag, level);
    }

    @Override
    public void println(int priority, String tag, String message) {
      Log.println(priority, tag, message);
    }

    @Override
    public String getStackTraceString(Throwable throwable) {
      return Log.getStackTraceString(throwable);
    }
  }

}
