/*
 * Shows the license agreement followed by the privacy policy in a WebView, built by inserting both
 * asset texts into a shared template. Started with the "showToolbar" extra, the screen asks for
 * consent. A dialog says the agreements changed, accept and decline buttons appear, and back is
 * ignored. Accepting stores an acceptance marker in the shared preferences, declining sets the
 * pending-logout flag, and both then close the screen. Without the extra, the screen is a
 * read-only page with up navigation.
 */
package de.dorsatro.campusnet.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import de.dorsatro.campusnet.tuda.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import app.state.AppState;

public class TermsOfUseActivity extends androidx.appcompat.app.AppCompatActivity implements View.OnClickListener {
    /**
     * True in consent mode, where back is swallowed, so the user can leave only through accept or
     * decline.
     */
    private boolean showToolbar = false;

    private String readAssetText(String fileName){
        // Returns null when the asset cannot be read. The lines are joined with no separator.
        String returnValue = null;
        try{
            InputStream is = getBaseContext().getAssets().open(fileName);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder buffer = new StringBuilder();

            String line = reader.readLine();
            while (line != null){
                buffer.append(line);
                line = reader.readLine();
            }
            is.close();
            reader.close();
            returnValue = buffer.toString();
        }
        catch(Exception ex){
            ex.printStackTrace();
        }
        return returnValue;
    }

    @Override
    public void onBackPressed() {
        if (!showToolbar) {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.acceptButton:
            {
                SharedPreferences sharedPref = getSharedPreferences("campusNet", MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                // A fixed marker value is stored under the accepted-agreements key. apply writes
                // it asynchronously, and the screen closes right away.
                editor.putString("Last_Accepted_Agreements", "2019-06-18");
                editor.apply();
                finish();
                break;
            }

            case R.id.declineButton:
            {
                // Declining stores nothing. It only sets the logout flag and closes the screen.
                AppState.isLogoutPending = true;
                finish();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licenseagree);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.agreements);
        setSupportActionBar(toolbar);

        Intent intent = this.getIntent();
        showToolbar = intent.getBooleanExtra("showToolbar", false);
        if (showToolbar) {
            findViewById(R.id.accept_toolbar).setVisibility(View.VISIBLE);
            findViewById(R.id.acceptButton).setOnClickListener(this);
            findViewById(R.id.declineButton).setOnClickListener(this);

            // Shown every time the screen opens in consent mode. Its Ok button only dismisses the
            // dialog and leaves the accept and decline choice open.
            final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AlertDialog).create();
            alertDialog.setTitle(getResources().getString(R.string.agreements));
            alertDialog.setMessage(getResources().getString(R.string.agreement_change));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
        } else {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        WebView wvLicense = findViewById(R.id.webView_license);
        try {
            String html = readAssetText("webViewTemplate.html");
            String textContent = readAssetText("license_agreement_de.html");
            textContent += "<br/><br/>" + readAssetText("privacypolicy.htm");
            html = html.replace("%CONTENT%", textContent);
            // The university placeholder is replaced after both texts are inserted, so it is
            // filled wherever it occurs in the template, the license or the policy.
            html = html.replaceAll("%UNIVERSITY%", getResources().getString(R.string.university_title));

            // set default background color
            html = html.replace("background-color:%BACKGROUNDCOLOR%;", "");

            wvLicense.loadDataWithBaseURL("", html, "text/html", "utf-8", null);

        } catch (Exception ex) {
            ex.printStackTrace();
            // This closes the screen only outside consent mode, because onBackPressed ignores back
            // while showToolbar is set.
            onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_empty_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            finish();
        }
        return true;
    }
}
