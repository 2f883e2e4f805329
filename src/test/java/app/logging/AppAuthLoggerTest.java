/*
 * Gives AppAuthLogger a LogSink that allows INFO and above, records each printed line as "priority
 * tag message", and returns "trace" for any stack trace. The log calls then show which levels
 * pass, how arguments are formatted and how a throwable is added.
 */
package app.logging;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AppAuthLoggerTest {

    @Test
    public void logsAtTheLevelItsSinkAllows() {
        List<String> printed = new ArrayList<>();
        AppAuthLogger logger = new AppAuthLogger(new AppAuthLogger.LogSink() {
            @Override
            public boolean isLoggable(String tag, int level) {
                return level >= Log.INFO;
            }

            @Override
            public void println(int priority, String tag, String message) {
                printed.add(priority + " " + tag + " " + message);
            }

            @Override
            public String getStackTraceString(Throwable throwable) {
                return "trace";
            }
        });

        // DEBUG (3) is below INFO (4) and is dropped. WARN (5) passes with "%d" filled in. ERROR
        // (6) with a throwable gets a newline and the sink's trace appended. The tag is AppAuth in
        // every case.
        logger.log(Log.DEBUG, null, "hidden %d", 1);
        logger.log(Log.WARN, null, "shown %d", 2);
        logger.log(Log.ERROR, new RuntimeException(), "failed");

        assertEquals(Arrays.asList("5 AppAuth shown 2", "6 AppAuth failed\ntrace"), printed);
    }
}
