/*
 * Runs one background refresh for each alarm broadcast, holding a partial wake lock until the
 * refresh has finished. onReceive checks the build flag, the user settings, the stored
 * credentials, the accepted agreements and the Wi-Fi rule, then either starts a messages request
 * or stops early. resultReceiver waits for that request's local broadcast. On success it counts
 * unread messages and may post a notification. On a login error it sets "passwordChangeRequired"
 * and posts a notification; on any other error it schedules the next alarm. The fields prefs,
 * lastMessageUpdate and wakeLock are set in onReceive and read by resultReceiver, so the result
 * must reach the instance that started the request.
 */
package app.background;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import de.dorsatro.campusnet.activities.DashboardActivity;
import de.dorsatro.campusnet.tuda.R;

import java.util.Date;

import app.messages.MessageDao;
import app.network.GetMessagesRequest;
import app.network.RequestException;
import app.network.CredentialStore;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class BackgroundRefreshReceiver extends BroadcastReceiver {

    /**
     * Used both as the id of the channel that is created and as the channel passed to each
     * notification builder.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "backgroundRefresh";

    /**
     * Read from "Message_Last_Update" in onReceive, which defaults to 0 when the preference is
     * missing. It is the baseline for deciding whether any messages are new since the previous
     * refresh.
     */
    private long lastMessageUpdate = 0;
    /**
     * Acquired without a timeout in onReceive and released exactly once per path: either at the
     * end of onReceive or after resultReceiver handles a final result.
     */
    private PowerManager.WakeLock wakeLock;
    private SharedPreferences prefs;

    /**
     * Registers the result listener and sends the request, then returns at once. The wake lock
     * stays held until resultReceiver releases it.
     */
    private void executeRequest(final Context context) {
        //Do the refresh
        DiagnosticLog.logInfoDetail("BackgroundRefreshReceiver", "executeRequest");
        // The listener is registered before the request is sent, so a result broadcast sent while
        // the request completes is not missed.
        LocalBroadcastManager.getInstance(context).registerReceiver(resultReceiver, new IntentFilter("GETMESSAGES"));
        // The same receiver object is added under a second action. A single unregisterReceiver
        // call removes it from both actions.
        LocalBroadcastManager.getInstance(context).registerReceiver(resultReceiver, new IntentFilter("LOGINCHECK"));
        new GetMessagesRequest().sendRequest();
    }

    /**
     * From Android 8 on a notification shows only on a channel; creating an existing channel
     * again changes nothing. Returns the channel id.
     */
    private static String createNotificationChannel(Context context) {
        // High importance applies only when the channel is first created; later calls keep the
        // existing channel's settings.
        NotificationChannelCompat channel = new NotificationChannelCompat.Builder(NOTIFICATION_CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName(context.getResources().getString(R.string.backgroundRefresh_notificationChannel))
                .build();
        NotificationManagerCompat.from(context).createNotificationChannel(channel);
        return NOTIFICATION_CHANNEL_ID;
    }

    // Receives the results of the requests started by executeRequest

    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Logs the outcome and the request type of every broadcast, including the intermediate
            // ones that are ignored below.
            DiagnosticLog.logFineDetail("BackgroundRefreshReceiver", "BroadcastReceiver - " + intent.getBooleanExtra("success", false) + " - " + intent.getStringExtra("requestType"));

            // Handle each type of completed request
            if (intent.getBooleanExtra("success", false) && intent.getStringExtra("requestType").equals("GETMESSAGES")) {
                //Unregister the broadcast receiver
                LocalBroadcastManager.getInstance(context).unregisterReceiver(resultReceiver);

                // Defaults to 0 when the app has never stored a start time.
                long lastAppStart = prefs.getLong("LastAppStart", 0);
                DiagnosticLog.logInfoDetail("BackgroundRefreshReceiver", "Last App Start :: " + new Date(lastAppStart));

                MessageDao dao = new MessageDao(context);
                dao.open();
                // The total since the last app start fills the text and badge number. The count
                // since the last refresh only decides whether to notify. For example, 5 and 0 post
                // nothing, while 5 and 2 post a notification reading 5.
                int newMessageCount = dao.getUnreadCountSince(lastAppStart);
                int newMessagesSinceLastRefresh = dao.getUnreadCountSince(lastMessageUpdate);
                dao.close();

                DiagnosticLog.logInfoDetail("BackgroundRefreshReceiver", "Request successful. " + newMessageCount + " total new messages. " + newMessagesSinceLastRefresh + " new messages since last update.");

                if (newMessagesSinceLastRefresh > 0) {

                    // Create the notification
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, createNotificationChannel(context))
                            .setSmallIcon(R.drawable.notificationicon)
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.appicon))
                            .setContentTitle(context.getResources().getString(R.string.app_name))
                            .setContentText(context.getResources().getQuantityString(R.plurals.backgroundRefresh_notificationContent, newMessageCount, newMessageCount))
                            .setNumber(newMessageCount)
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setVibrate(new long[]{1});
                    // Tapping the notification opens the dashboard with a link extra that points
                    // at the messages screen.
                    Intent openIntent = new Intent(context, DashboardActivity.class);
                    openIntent.putExtra("link", "campusnet://messages/");
                    int requestCode = 0;
                    int flags = 0;
                    // Android 12 and later require an explicit mutability flag on a PendingIntent.
                    // Older versions use no flags.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        flags = PendingIntent.FLAG_MUTABLE;
                    }
                    PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, openIntent, flags);

                    notificationBuilder.setContentIntent(contentIntent);

                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    // The login notification below uses the same id, so whichever notification is
                    // posted later replaces the earlier one.
                    notificationManager.notify(4711, notificationBuilder.build());
                }

                // Schedule the next update
                BackgroundAlarmReceiver.scheduleUpdateAlarm(context);

            } else if (intent.getBooleanExtra("success", false)) {
                // Other successful request types are not the final result; keep waiting and keep the WakeLock
                return;
            } else {
                //Unregister the broadcast receiver
                LocalBroadcastManager.getInstance(context).unregisterReceiver(resultReceiver);

                // Both extras may be absent. A missing error code then falls into the branch that
                // reschedules the alarm.
                String errorMessage = intent.getStringExtra("errorMessage");
                RequestException.ErrorCode errorCode = (RequestException.ErrorCode) intent.getSerializableExtra("errorCode");
                DiagnosticLog.logWarningDetail("BackgroundRefreshReceiver", "Unable to refresh data in background due to: " + errorCode + " - " + errorMessage);

                // These three login errors set the flag that onReceive checks. This branch
                // schedules no alarm, so background refreshes stop until something clears the
                // flag.
                if (errorCode == RequestException.ErrorCode.ReenterPassword || errorCode == RequestException.ErrorCode.RequirePasswordChange || errorCode == RequestException.ErrorCode.InvalidLoginData) {
                    // Remember that the login data has to be entered again
                    prefs.edit().putBoolean("passwordChangeRequired", true).apply();

                    // Create the notification
                    NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, createNotificationChannel(context))
                            .setSmallIcon(R.drawable.appicon)
                            .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.appicon))
                            .setContentTitle(context.getResources().getString(R.string.app_name))
                            .setContentText(context.getResources().getString(R.string.background_password_change_required));

                    // Unlike the messages notification, this one carries no link extra and just
                    // opens the dashboard.
                    Intent openIntent = new Intent(context, DashboardActivity.class);
                    int requestCode = 0;
                    int flags = 0;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        flags = PendingIntent.FLAG_MUTABLE;
                    }
                    PendingIntent contentIntent = PendingIntent.getActivity(context, requestCode, openIntent, flags);

                    notificationBuilder.setContentIntent(contentIntent);

                    // Post the notification to NotificationManager.
                    NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(4711, notificationBuilder.build());
                } else {
                    // Schedule the next update
                    BackgroundAlarmReceiver.scheduleUpdateAlarm(context);
                }
            }

            // Either success, or failure we release the WakeLock
            wakeLock.release();
        }
    };

    /**
     * Each path that does not start a request falls through to the wake lock release at the end.
     * The two paths that call executeRequest return early and leave the release to resultReceiver.
     */
    @Override
    public void onReceive(final Context context, Intent intent) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);

        // Defines the WakeLock
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLockBackgroundRefresh");

        // Acquire WakeLock
        wakeLock.acquire();

        // Records when the alarm fired, for diagnostics.
        DiagnosticLog.logInfoDetail("BackgroundRefreshReceiver", "Received Background Refresh - " + new Date());
        // Stored in the field so that resultReceiver can read and write the same preferences
        // later.
        prefs = context.getSharedPreferences("campusNet", Context.MODE_PRIVATE);

        //Check preconditions.
        boolean hasUsername = CredentialStore.getInstance().get("username").length() > 0;
        // A username, a password and an actor type must all be non-empty before a refresh runs.
        boolean hasPassword = CredentialStore.getInstance().get("password").length() > 0;
        boolean hasActorType = prefs.getString("actorType", "").length() > 0;
        // Only an exact match with one fixed stored value allows a refresh. The empty default and
        // any other value block it.
        String acceptedAgreements = prefs.getString("Last_Accepted_Agreements", "");
        boolean agreementUpToDate = acceptedAgreements.equals("2019-06-18");
        // A build resource can forbid background refresh regardless of what the user has set.
        boolean allowBackground = context.getResources().getBoolean(R.bool.university_allow_background_refresh);
        // Defaults to off, so refreshing runs only after the user has turned it on.
        boolean enabledBackground = prefs.getBoolean("backgroundRefreshActive", false);
        // Read before the request runs, so the count in resultReceiver compares against the time
        // stored before this refresh.
        lastMessageUpdate = prefs.getLong("Message_Last_Update", 0);

        //If background Refresh is enabled, actually do something.
        if (allowBackground && enabledBackground) {
            if (hasUsername && hasPassword && hasActorType && agreementUpToDate) {
                //If there was no PasswordChanged Exception in the past, actually refresh Data.
                if (!prefs.getBoolean("passwordChangeRequired", false)) {
                    //If the settings don't limit Background Refresh to WiFi, just refresh. If they do, check whether WiFi is currently available
                    // A device without Wi-Fi has no Wi-Fi network info; it counts as not connected.
                    NetworkInfo wifiInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    // The default is true, so Wi-Fi is required unless the setting has been
                    // explicitly turned off.
                    if (!prefs.getBoolean("backgroundRefreshWifi", true)) {
                        DiagnosticLog.logInfoDetail("BackgroundRefreshReceiver", "Starting Background Refresh (WiFi setting ignored)");
                        executeRequest(context);
                        // Returning here skips the release at the end, because resultReceiver
                        // releases the wake lock once the request finishes.
                        return;
                    } else if (wifiInfo != null && wifiInfo.isConnected()) {
                        DiagnosticLog.logInfoDetail("BackgroundRefreshReceiver", "Starting Background Refresh (WiFi setting checked; WiFi is enabled)");
                        executeRequest(context);
                        return;
                    } else {
                        DiagnosticLog.logInfoDetail("BackgroundRefreshReceiver", "WiFi setting checked; WiFi not enabled; releasing WakeLock");
                        // The alarm is rescheduled so that a later attempt can find Wi-Fi. Control
                        // then falls through to the release.
                        BackgroundAlarmReceiver.scheduleUpdateAlarm(context);
                    }
                } else {
                    // Neither this branch nor the missing-preconditions branch schedules an alarm,
                    // so refreshing stays stopped until another path schedules one.
                    DiagnosticLog.logInfoDetail("BackgroundRefreshReceiver", "Unable to perform background refresh due to PasswordChangeRequired event in the past.");
                }
            } else {
                DiagnosticLog.logInfoDetail("BackgroundRefreshReceiver", "WakeLock released for some reason.");
            }
        } else {
            DiagnosticLog.logInfoDetail("BackgroundRefreshReceiver", "Background Refresh disabled");

            // get a PendingIntent
            // Note: cancelling a PendingIntent requires the same Intent as when it was created
            int requestCode = 0;
            // Cancelling the alarm that targets this receiver stops future broadcasts.
            Intent anIntent = new Intent(context, BackgroundRefreshReceiver.class);
            int flags = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                flags = PendingIntent.FLAG_MUTABLE;
            }
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, anIntent, flags);

            // cancel it
            AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarms.cancel(pendingIntent);
        }

        // No refresh was started, so the WakeLock can be released
        wakeLock.release();
    }
}
