package de.dorsatro.campusnet.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.dorsatro.campusnet.tuda.R;
import de.dorsatro.campusnet.widget.CampusNetWidgetProvider;

import app.background.DiagnosticLog;

/**
 * Lets the user pick the widget's display style, stored as "WidgetDisplayStyle" in the "campusNet"
 * preferences.
 */
public class WidgetSettingsActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Lokaler Speicher für Strings etc.
     */
    private SharedPreferences preferences;

    /**
     * Markiert den RadioButton zum übergebenen Anzeigestil als ausgewählt
     * @param intStyle 0 = heutige Termine, 1 = Termine von heute und morgen, 2 = nur der nächste Termin
     */
    private void selectDisplayStyle( int intStyle ) {
        // A stored value other than 0, 1 or 2 leaves every radio button unchecked.
        switch (intStyle) {
            case 2:
                ((RadioButton) findViewById(R.id.rbOnlyNextAppointment)).setChecked( true );
                break;
            case 1:
                ((RadioButton) findViewById(R.id.rbTodayTomorrowAppointments)).setChecked( true );
                break;
            case 0:
                ((RadioButton) findViewById(R.id.rbTodayAppointments)).setChecked( true );
                break;
        }
    }


    //Buttons geklickt...
    @Override
    public void onClick(View v) {
        // intStyle holds the style value 0, 1 or 2 that is stored, and the widget is refreshed
        // after saving.
        int intStyle = 0;

        //...welcher Button ?
        switch (v.getId()) {
            case R.id.rbTodayAppointments:
                intStyle = 0;
                break;
            // Any unknown view id falls through to style 1. This is the same default onCreate uses
            // when nothing is stored yet.
            default:
            case R.id.rbTodayTomorrowAppointments:
                intStyle = 1;
                break;
            case R.id.rbOnlyNextAppointment:
                intStyle = 2;
                break;
        }

        //Einstellungen mit Apply() asynchron speichern
        preferences.edit().putInt("WidgetDisplayStyle", intStyle).apply();

        //Widget informieren, damit es die Daten neu anzeigen kann
        CampusNetWidgetProvider.refreshWidgetData();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_widget_settings);

        //Actionbar setzen und Back-Button aktivieren
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        myToolbar.setTitle( R.string.todayWidget );
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //#### Speicher-Referenz erzeugen und die bisherige Einstellung einlesen
        preferences = getSharedPreferences( "campusNet", Context.MODE_PRIVATE);
        // Style 1 (today and tomorrow) applies until the user has saved a choice.
        selectDisplayStyle( preferences.getInt("WidgetDisplayStyle", 1 ) );

        //Ereignisse anhängen
        findViewById(R.id.rbTodayAppointments).setOnClickListener(this);
        findViewById(R.id.rbTodayTomorrowAppointments).setOnClickListener(this);
        findViewById(R.id.rbOnlyNextAppointment).setOnClickListener(this);

        //Ggf. die Optionen ausblenden und stattdessen den Hinweis anzeigen
        if( DiagnosticLog.isInstalledOnExternalStorage() ) {
            // When the app is installed on the SD card the choices and their info text are hidden,
            // and only the SD card note is shown.
            findViewById(R.id.widgetSettingsRadioGroup).setVisibility(View.GONE);
            findViewById(R.id.widgetSettingsInfoText).setVisibility(View.GONE);
            findViewById(R.id.widgetSettingsSDCardInfo).setVisibility(View.VISIBLE);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_empty_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The Up arrow closes the activity. All items are reported as handled.
        if(id == android.R.id.home) {
            //Schließen der Activity wenn Back-Button gedrückt wurde
            finish();
        }

        return true;
    }
}
