/*
 * Lets the user turn periodic background refresh on or off, pick its interval and limit it to
 * Wi-Fi. The settings live in the "campusNet" SharedPreferences under backgroundRefreshActive,
 * backgroundRefreshInterval (in milliseconds) and backgroundRefreshWifi. onCreate restores the
 * widgets from these keys, and onClick writes each change back. Picking an interval cancels the
 * pending alarm and schedules a new one through BackgroundAlarmReceiver, enabling schedules one,
 * and disabling cancels it.
 */
package de.dorsatro.campusnet.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.dorsatro.campusnet.tuda.R;

import app.background.BackgroundAlarmReceiver;
import app.background.BackgroundRefreshReceiver;
import app.background.DiagnosticLog;

public class BackgroundRefreshSettingsActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Opened in onCreate; every click handler writes through it.
     */
    private SharedPreferences preferences;

    /**
     * Shared by the three interval buttons. The value is stored first, then the alarm for
     * BackgroundRefreshReceiver is cancelled and scheduled again.
     */
    private void saveRefreshInterval(long interval){
        // Save preference
        preferences.edit().putLong("backgroundRefreshInterval", interval).apply();

        // Cancel existing alarms
        PendingIntent appUpdateIntent = PendingIntent.getBroadcast(this, 0, new Intent 
                        (this, BackgroundRefreshReceiver.class), Build
                .VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                        PendingIntent.FLAG_MUTABLE : 0);
        AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context
                .ALARM_SERVICE);
        // The cancel only hits the scheduled alarm if the PendingIntent above equals it, which
        // needs the same request code 0 and the same intent to BackgroundRefreshReceiver. From
        // Android 12 (API 31) a mutability flag is required, so FLAG_MUTABLE is passed there.
        alarmManager.cancel(appUpdateIntent);

        //Set new alarm
        BackgroundAlarmReceiver.scheduleUpdateAlarm(this);
    }

    @Override
    public void onClick(View v) {
        PendingIntent appUpdateIntent;
        AlarmManager alarmManager;
        // Every case branches on the clicked view's id, and the two switches read their new
        // checked state from the view itself.
        switch (v.getId()){
            case R.id.backgroundRefreshIntervalFifteenMinutes:
                // Intervals are in milliseconds: 900000, 1800000 and 3600000. onCreate compares
                // the stored value with these same products to check the matching radio button.
                saveRefreshInterval(60 * 15 * 1000);
                break;

            case R.id.backgroundRefreshIntervalHalfHour:
                saveRefreshInterval(60 * 30 * 1000);
                break;

            case R.id.backgroundRefreshIntervalOneHour:
                saveRefreshInterval(60 * 60 * 1000);
                break;

            // Only the preference changes here; the current alarm is not rescheduled.
            case R.id.backgroundRefreshOnlyWifiSwitch:
                Switch wifiSwitch = ((Switch)v);

                // Save preference
                preferences.edit().putBoolean("backgroundRefreshWifi", wifiSwitch.isChecked()).apply();

                break;

            case R.id.backgroundRefreshEnableSwitch:
                Switch refreshSwitch = ((Switch) v);
                // Stored before either branch schedules or cancels the alarm.
                preferences.edit().putBoolean("backgroundRefreshActive", refreshSwitch.isChecked()).apply();

                // Show/Hide details
                if(refreshSwitch.isChecked()) {
                    findViewById(R.id.backgroundRefreshDetails).setVisibility(View.VISIBLE);

                    //Reset to the default interval and Wi-Fi only, as the switches show them
                    preferences.edit().putLong("backgroundRefreshInterval", 60 * 30 * 1000)
                            .putBoolean("backgroundRefreshWifi", true).apply();

                    //Activate automatic app update
                    BackgroundAlarmReceiver.scheduleUpdateAlarm(this);
                }
                else {
                    //Remove alarm
                    appUpdateIntent = PendingIntent.getBroadcast(this, 0, new Intent
                                    (this, BackgroundRefreshReceiver.class), Build
                            .VERSION.SDK_INT >= Build.VERSION_CODES.S ?
                                    PendingIntent.FLAG_MUTABLE : 0);
                    alarmManager = (AlarmManager) this.getSystemService(Context
                            .ALARM_SERVICE);
                    // Uses the same request code and target as saveRefreshInterval, so this
                    // cancels that alarm.
                    alarmManager.cancel(appUpdateIntent);

                    // The widgets are reset to half an hour and Wi-Fi only, matching the values
                    // written when refresh is enabled again. The stored interval and Wi-Fi values
                    // themselves stay unchanged until then.
                    findViewById(R.id.backgroundRefreshDetails).setVisibility(View.GONE);

                    ((RadioButton)findViewById(R.id.backgroundRefreshIntervalHalfHour)).setChecked(true);
                    ((Switch)findViewById(R.id.backgroundRefreshOnlyWifiSwitch)).setChecked(true);
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_backgroundrefresh_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            toolbar.setTitle(R.string.backgroundrefresh);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //User data - SharedPreferences
        preferences = getSharedPreferences("campusNet", Context.MODE_PRIVATE);

        // Register listeners
        ((RadioButton)findViewById(R.id.backgroundRefreshIntervalFifteenMinutes)).setOnClickListener(this);
        ((RadioButton)findViewById(R.id.backgroundRefreshIntervalHalfHour)).setOnClickListener(this);
        ((RadioButton)findViewById(R.id.backgroundRefreshIntervalOneHour)).setOnClickListener(this);

        ((Switch)findViewById(R.id.backgroundRefreshEnableSwitch)).setOnClickListener(this);
        ((Switch)findViewById(R.id.backgroundRefreshOnlyWifiSwitch)).setOnClickListener(this);

        // The external storage note is shown only when the app is installed on external storage.
        if (DiagnosticLog.isInstalledOnExternalStorage()) {
            findViewById(R.id.backgroundRefreshExternalStorageInfo).setVisibility(View.VISIBLE);
        }

        // If enabled, show settings and restore values
        if (preferences.getBoolean("backgroundRefreshActive", false)) {
            ((Switch)findViewById(R.id.backgroundRefreshEnableSwitch)).setChecked(true);

            findViewById(R.id.backgroundRefreshDetails).setVisibility(View.VISIBLE);

            // A missing interval reads as 30 minutes. A stored value matching none of the three
            // buttons leaves them all as the layout sets them, and the Wi-Fi switch below defaults
            // to on.
            long updateInterval = preferences.getLong("backgroundRefreshInterval", 1000 * 60 * 30);
            if(updateInterval == 1000 * 60 * 15)
                ((RadioButton)findViewById(R.id.backgroundRefreshIntervalFifteenMinutes)).setChecked(true);
            else if(updateInterval == 1000 * 60 * 30)
                ((RadioButton)findViewById(R.id.backgroundRefreshIntervalHalfHour)).setChecked(true);
            else if(updateInterval == 1000 * 60 * 60)
                ((RadioButton)findViewById(R.id.backgroundRefreshIntervalOneHour)).setChecked(true);

            ((Switch)findViewById(R.id.backgroundRefreshOnlyWifiSwitch)).setChecked(
                            preferences.getBoolean("backgroundRefreshWifi", true));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_empty_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any item counts as handled, and only home closes the screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
        }
        return true;
    }
}
