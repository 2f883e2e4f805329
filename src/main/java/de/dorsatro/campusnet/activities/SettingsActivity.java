/*
 * Shows the settings screen, whose rows either open another screen or act directly. Some rows open
 * sub-settings screens for dashboard order, widget, background refresh and feedback. Three rows
 * show HTML pages through a shared web view screen, passing the page as "PageData" with a
 * "HeaderTitle": the terms of use, the acknowledgements and a diagnostic report. The first two are
 * read from the assets and the report is built from the diagnostic log. onCreate wires every row
 * to the single click handler, shows the app name with its version, and hides or shows rows
 * according to resources.
 */
package de.dorsatro.campusnet.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import de.dorsatro.campusnet.tuda.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import app.background.DiagnosticLog;

import app.state.AppState;

public class SettingsActivity extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener {

    /**
     * Reads an asset file as one string, with its lines joined without separators. The same
     * variable serves as the line cursor in the loop and then holds the joined text. If opening
     * the file fails, the method returns the empty string.
     */
    private String readAssetText(String fileName){
        String returnValue = "";
        try{
            InputStream is = getBaseContext().getAssets().open(fileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder buffer = new StringBuilder();

            returnValue = reader.readLine();
            while (returnValue != null){
                buffer.append(returnValue);
                returnValue = reader.readLine();
            }
            returnValue = buffer.toString();
            is.close();
            reader.close();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return returnValue;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnLogout:
                // Logout does not happen here. The row only sets the pending flag on AppState and
                // closes this screen.
                AppState.isLogoutPending = true;
                finish();
                break;
            case R.id.relativeDashboard: {
                Intent dashboardIntent = new Intent(this, DashboardButtonOrderActivity.class);
                this.startActivity(dashboardIntent);
                break;
            }
            case R.id.relativeWidget: {
                Intent widgetIntent = new Intent(this, WidgetSettingsActivity.class);
                this.startActivity(widgetIntent);
                break;
            }
            case R.id.relativeBackgroundRefresh: {
                Intent backgroundIntent = new Intent(this, BackgroundRefreshSettingsActivity.class);
                this.startActivity(backgroundIntent);
                break;
            }
            case R.id.relativeFeedback: {
                Intent feedbackIntent = new Intent(this, FeedbackActivity.class);
                this.startActivity(feedbackIntent);
                break;
            }
            case R.id.relativeTermOfUse: {
                String filename = "license_agreement_de.html";
                // The university placeholder in the terms page is replaced with the localized
                // university title before the page is handed over.
                String pageContent = readAssetText(filename).replaceAll("%UNIVERSITY%", getResources().getString(R.string.university_title));
                String headerTitle = getResources().getString(R.string.setting_terms_of_use);
                Intent web = new Intent(this, WebViewActivity.class);
                web.putExtra("HeaderTitle", headerTitle);
                web.putExtra("PageData", pageContent);
                this.startActivity(web);
                break;
            }
            case R.id.relativeAcknowledgement: {
                String filename = "acknowledgement.html";
                String pageContent = readAssetText(filename);
                String headerTitle = getResources().getString(R.string.setting_acknowledgement);
                Intent web = new Intent(this, WebViewActivity.class);
                web.putExtra("HeaderTitle", headerTitle);
                web.putExtra("PageData", pageContent);
                this.startActivity(web);
                break;
            }
            case R.id.relativeDiagnosticReport: {
                // Newlines become break tags, so the plain-text report keeps its line structure
                // when shown as HTML.
                String pageContent = DiagnosticLog.getInstance().writeDiagnosticReport().replaceAll("\n", "</br>");
                // A fixed English title, unlike the other pages, whose titles come from string
                // resources.
                String headerTitle = "Diagnostic Report";

                Intent web = new Intent(this, WebViewActivity.class);
                web.putExtra("HeaderTitle", headerTitle);
                web.putExtra("PageData", pageContent);
                this.startActivity(web);
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.dashboard_settings);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // All rows share this activity as listener, and onClick tells them apart by view id.
        findViewById(R.id.btnLogout).setOnClickListener(this);
        findViewById(R.id.relativeDashboard).setOnClickListener(this);
        findViewById(R.id.relativeWidget).setOnClickListener(this);
        findViewById(R.id.relativeBackgroundRefresh).setOnClickListener(this);
        findViewById(R.id.relativeFeedback).setOnClickListener(this);
        findViewById(R.id.relativeTermOfUse).setOnClickListener(this);
        findViewById(R.id.relativeAcknowledgement).setOnClickListener(this);
        findViewById(R.id.relativeDiagnosticReport).setOnClickListener(this);

        // Get App version
        String version = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            // If the package lookup fails, the version stays empty and the label shows only the
            // app name followed by a space.
            version = pInfo.versionName;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        TextView tvAppVersion = findViewById(R.id.txtAppVersion);
        tvAppVersion.setText(getResources().getString(R.string.app_name) + " " + version);

        // The widget and background-refresh rows are hidden when their boolean resources are
        // false. The diagnostic row is made visible only when the app name matches one particular
        // literal.
        if (!getResources().getBoolean(R.bool.is_widget_enabled)) {
            findViewById(R.id.relativeWidget).setVisibility(View.GONE);
        }
        if (!getResources().getBoolean(R.bool.university_allow_background_refresh)) {
            findViewById(R.id.relativeBackgroundRefresh).setVisibility(View.GONE);
        }
        if (getString(R.string.app_name).equals("Anker")){
            findViewById(R.id.relativeDiagnosticReport).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_empty_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up navigation only finishes this screen, which returns to whichever screen started it.
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return true;
    }
}
