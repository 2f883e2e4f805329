/*
 * Process-wide logging facade built around a lazily created singleton. It wraps a
 * java.util.logging Logger named after the app and sends each record to Logcat and to a
 * size-limited file in the app's files directory. It can also assemble a diagnostics report from
 * device data, preferences and that log file. setContext must run before the first getInstance or
 * isInstalledOnExternalStorage, because the constructor and both handlers read the static context.
 * The logger level is INFO, so messages from logFine and logFineDetail are dropped before they
 * reach any handler.
 */
package app.background;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import de.dorsatro.campusnet.tuda.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 *  This Class handles all Logs of the Diagnostics Report. setContext must be called before the first use,
 *  otherwise the Context is null!
 */

public class DiagnosticLog {
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static DiagnosticLog instance;
    /**
     * Static and shared by the singleton and its inner handlers; only setContext assigns it.
     */
    private static Context context;
    private final Logger logger;
    /**
     * Formats the log line prefix, the report's generation time and any "_Last_Update" preference,
     * all in the device's default locale and time zone.
     */
    private final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private final String appName;
    private final String reportPath;

    /**
     * Set by attachFileHandler just before the file handler is created; readLogFileContents needs
     * both.
     */
    private String logFilePath, logFileName;

    private DiagnosticLog() {
        // Get App Name
        appName = context.getString(R.string.app_name);

        // Logger
        logger = Logger.getLogger(appName);
        logger.setLevel(Level.INFO);
        // Keeps records away from the root logger's handlers, so each message is printed only by
        // the handlers added here.
        logger.setUseParentHandlers(false);
        LogManager.getLogManager().addLogger(logger);

        // Add LogCat Handler
        LogcatHandler lcHandler = new LogcatHandler();
        lcHandler.setFormatter(new LogFormatter());
        // The handler accepts every level, which leaves filtering to the logger's INFO level
        // alone.
        lcHandler.setLevel(Level.ALL);
        logger.addHandler(lcHandler);

        // Add LogFile Handler
        attachFileHandler();

        // Create Report Path
        reportPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + context.getString(R.string.app_name) + "/diagnostics-report.txt";
    }

    private void attachFileHandler() {
        boolean needsFileHandler = true;
        // Checks for an existing FileHandler so that a second handler is never opened on the same
        // file.
        for (Handler h : logger.getHandlers()) {
            if (h.getClass().equals(FileHandler.class))
                needsFileHandler = false;
        }

        if (needsFileHandler) {
            try {
                logFileName = "logfile.txt";
                logFilePath = context.getFilesDir() + "/logs/" + logFileName;
                // FileHandler does not create missing folders, so the "logs" directory is made
                // first.
                new File(logFilePath).getParentFile().mkdirs();
                // The limit is 512 * 1024 = 524,288 bytes with a count of 1, so when the file
                // fills up it is truncated and starts again. Append mode keeps earlier entries
                // across restarts until that happens.
                FileHandler fhandler = new FileHandler(logFilePath, 512 * 1024, 1, true);
                fhandler.setFormatter(new LogFormatter());
                fhandler.setLevel(Level.ALL);
                logger.addHandler(fhandler);
            } catch (Exception e) {
                // If this fails, Logcat is the only output and the report's log section may stay
                // empty.
                logger.warning("No FileHandler set for DLLog. Error: " + e.getMessage());
            }
        }
    }

    public static void logFine(String logMessage) {
        getInstance().logger.fine(logMessage);
    }

    public static void logFineDetail(String logMessage, String logDetail) {
        getInstance().logger.fine(logMessage + " | " + logDetail);
    }

    public static void logSevere(String logMessage) {
        getInstance().logger.severe(logMessage);
    }

    public static void logSevereDetail(String logMessage, String logDetail) {
        getInstance().logger.severe(logMessage + " | " + logDetail);
    }

    /**
     * Renders all preferences as a brace-enclosed block with one line per entry, like "key" =
     * "value";. Any key containing "_Last_Update" is read as epoch milliseconds and shown as a
     * timestamp, so a non-numeric value under such a key throws NumberFormatException.
     */
    private String dumpPreferences(SharedPreferences sharedPreferences) {
        Map<String, ?> prefs = sharedPreferences.getAll();
        String out = "{";

        if (prefs != null) {
            for (Map.Entry<String, ?> entry : prefs.entrySet()) {
                out += "\n    \"" + entry.getKey() + "\" = \""
                        + (entry.getKey().contains("_Last_Update") ? timestampFormat.format(new Date(Long.parseLong(entry.getValue().toString()))) : entry.getValue().toString())
                        + "\";";
            }
        }
        return out + "\n}";
    }

    public static String getReportPath() {
        return getInstance().reportPath;
    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized DiagnosticLog getInstance() {
        if (instance == null)
            instance = new DiagnosticLog();

        return instance;
    }

    /**
     * Scans the logs folder for names containing logFileName, skipping FileHandler's ".lck" lock
     * file. Each match causes logFilePath to be read line by line and appended. If the folder
     * cannot be listed, the result is the empty string.
     */
    private String readLogFileContents() {
        String logFileContent = "";
        File myDir = new File(logFilePath).getParentFile();
        String[] fileNames = myDir.list();

        if (fileNames != null) {
            for (String fName : fileNames) {
                if (fName.contains(logFileName) && !fName.contains("lck")) {
                    try (BufferedReader br = new BufferedReader(new FileReader(logFilePath))) {
                        String line;

                        while ((line = br.readLine()) != null) {
                            logFileContent += line + "\n";
                        }
                    } catch (Exception e) {
                        // A read failure is logged through this same logger, and the contents
                        // collected so far are still returned.
                        logSevere("Unable to retrieve log file content. Error: " + e);
                    }
                }
            }
        }

        return logFileContent;
    }

    public static void logInfo(String logMessage) {
        getInstance().logger.info(logMessage);
    }

    public static void logInfoDetail(String logMessage, String logDetail) {
        getInstance().logger.info(logMessage + " | " + logDetail);
    }

    /**
     * Must be called before any other member; it only stores the reference and does not rebuild an
     * instance that already exists.
     */
    public static synchronized void setContext(Context context) {
        DiagnosticLog.context = context;
    }

    public static boolean isInstalledOnExternalStorage() {
        // Uses the static context directly rather than getInstance, so it needs setContext but
        // does not set up the logger.
        PackageManager pm = context.getPackageManager();
        boolean external = false;

        try {
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            // True only when the package's FLAG_EXTERNAL_STORAGE bit is set; if the package lookup
            // fails, the result is false.
            external = (pi.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE;
        } catch (PackageManager.NameNotFoundException e) {
            /* ignore */
        }

        return external;
    }

    public static void logWarning(String logMessage) {
        getInstance().logger.warning(logMessage);
    }

    public static void logWarningDetail(String logMessage, String logDetail) {
        getInstance().logger.warning(logMessage + " | " + logDetail);
    }

    /**
     * Creates a Diagnostics Report from the Log and writes it to the report path in the Downloads folder.
     * Content: University, App, App-Version, Device-Type, System, Install-Location, Total Space, Free Space,
     * Language, App-Settings, Logs
     * @return String Content of the Report
     */
    public String writeDiagnosticReport() {
        // The report always goes to the Downloads path fixed in the constructor and replaces any
        // earlier report.
        File rPath = new File(reportPath);

        if (!rPath.exists()) {
            // The parent folders and an empty file are created only when missing. A failure is
            // logged, and building the report continues.
            rPath.getParentFile().mkdirs();
            try {
                rPath.createNewFile();
            } catch (IOException e) {
                logSevere("Unable to create diagnosticReport at '" + reportPath + "'. Error: " + e);
            }
        }

        // Both stay "0" when the package info cannot be read.
        String applicationVersionName = "0";
        String applicationVersionNumber = "0";
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            applicationVersionName = pinfo.versionName;
            applicationVersionNumber = pinfo.versionCode + "";
        } catch (Exception e) {
            logSevere("Can't determine app version. Error: " + e);
        }

        String installLocation = context.getApplicationInfo().sourceDir;
        String app = context.getString(R.string.app_name);
        String university = context.getString(R.string.university_title);
        String systemVersion = Build.VERSION.RELEASE + " (SDK " + Build.VERSION.SDK_INT + ")";
        String device = Build.BRAND + " - " + Build.MODEL + " (" + Build.DEVICE + ")";
        // Bytes are divided by 1024 * 1024 with integer division to get whole megabytes, e.g.
        // 3,221,225,472 bytes becomes "3072 MB".
        String totalExternalSpace = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getTotalSpace() / (1024 * 1024) + " MB";
        String freeExternalSpace = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getFreeSpace() / (1024 * 1024) + " MB";
        String totalInteralSpace = Environment.getDataDirectory().getTotalSpace() / (1024 * 1024) + " MB";
        String freeInternalSpace = Environment.getDataDirectory().getFreeSpace() / (1024 * 1024) + " MB";
        String language = Locale.getDefault().getDisplayName();

        SharedPreferences sharedPreferences = context.getSharedPreferences("campusNet", Context.MODE_PRIVATE);
        String appSettingsContent = dumpPreferences(sharedPreferences);
        // The log file is read after the earlier steps, so any failures they logged appear in the
        // report's log section.
        String logFileContent = this.readLogFileContents();

        String reportContent = "";

        reportContent += app + " Diagnostic Report" + "\n\n";
        reportContent += "This report includes information about your device, app settings and logs. These infos might help us improve the app and fix bugs." + "\n\n";
        reportContent += "Generated on " + timestampFormat.format(new Date()) + " in " + app + " for Android." + "\n\n";
        reportContent += "Overview" + "\n"
                + " - App Summary" + "\n"
                + " - Device Summary" + "\n"
                + " - Settings" + "\n"
                + " - Logs" + "\n\n";

        reportContent += "=== App Summary ===\n";
        reportContent += "University: " + university + "\n"
                + "App: " + app + "\n"
                + "Version: " + applicationVersionName + " (" + applicationVersionNumber + ")\n\n";

        reportContent += "=== Device Summary ===\n";
        reportContent += "Device Type: " + device + "\n"
                + "System: " + systemVersion + "\n"
                + "Install Location: " + installLocation + " (External: " + DiagnosticLog.isInstalledOnExternalStorage() + ")\n"
                + "Total Interal Space: " + totalInteralSpace + "\n"
                + "Free Internal Space: " + freeInternalSpace + "\n"
                + "Total External Space: " + totalExternalSpace + "\n"
                + "Free External Space: " + freeExternalSpace + "\n"
                + "Language: " + language + "\n\n";

        reportContent += "=== Settings ===\n";
        reportContent += "App Settings: " + appSettingsContent + "\n\n";

        reportContent += "=== Logs ===\n";
        reportContent += logFileContent;
        reportContent += "\n\n--- END ---\n";

        // getBytes() uses the platform default charset. A write failure is only printed, and the
        // text is still returned to the caller.
        try (FileOutputStream fOut = new FileOutputStream(rPath)) {
            fOut.write(reportContent.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }

        return reportContent;
    }

    /**
     * Handler that forwards log records to {@link android.util.Log}
     *
     * @see Handler
     */
    private class LogcatHandler extends Handler {
        /**
         * Nothing is buffered in this handler, so close and flush have nothing to do.
         */
        @Override
        public void close() {
        }

        @Override
        public void flush() {
        }

        @Override
        public void publish(LogRecord record) {
            String tag = context.getString(R.string.app_name);
            // Line breaks are stripped so each record stays one Logcat entry. getMessage returns
            // the raw message without any parameter formatting.
            String msg = record.getMessage().replace("\n", "").replace("\r", "");

            // Levels are matched by their int values. FINER (400) and FINE (500) are discarded,
            // INFO, WARNING and SEVERE map to Log.i, Log.w and Log.e, and any other level, such as
            // CONFIG (700), goes to Log.wtf with a marker naming the level.
            switch (record.getLevel().intValue()) {
                case 400:    //FINER
                    break;
                case 500:    //FINE
                    break;
                case 800:    //INFO
                    android.util.Log.i(tag, msg);
                    break;
                case 900:    //WARNING
                    android.util.Log.w(tag, msg);
                    break;
                case 1000:    //SEVERE
                    android.util.Log.e(tag, msg);
                    break;
                default:
                    android.util.Log.wtf(tag, "__LOG_LEVEL_" + record.getLevel().intValue() + "_NOT_IMPLEMENTED_IN_LOGCATHANDLER | " + msg);
                    break;
            }
        }
    }

    /**
     * Formatter that prints each log record as a single line with timestamp and level
     *
     * @see SimpleFormatter
     */
    private class LogFormatter extends SimpleFormatter {
        @Override
        public String format(LogRecord record) {
            // Produces one line per record in the form "[yyyy-MM-dd HH:mm:ss.SSS] WARNING:
            // message", using the shared timestampFormat.
            return "[" + timestampFormat.format(record.getMillis()) + "] " + record.getLevel() + ": " + record.getMessage() + "\n";
        }
    }
}
