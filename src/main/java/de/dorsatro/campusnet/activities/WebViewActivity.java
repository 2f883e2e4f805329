package de.dorsatro.campusnet.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import de.dorsatro.campusnet.tuda.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Einfache Helfer-Activity zum Anzeigen von Daten bzw. vorgerenderten HTML-Inhalten, ggf. mit Template.
 */
public class WebViewActivity extends AppCompatActivity {


    /**
     * Liest das File von der App-Assets-Schnittstelle aus und gibt dieses als String zurück.
     *
     * @param context Der Context, über den die Assets geladen werden.
     * @param strFilename Der relative Pfad und Dateiname.
     * @return String mit dem Inhalt des angefragten Files (ohne Zeilenumbrüche), oder null bei einem Fehler.
     */
    public static String readAsset(Context context, String strFilename)
    {
        // Returns the asset's text with all line breaks dropped, or null if opening or reading
        // fails. Callers must handle the null.
        try {
            //Assets aus dem APK auslesen
            InputStream in = context.getAssets().open(strFilename);
            final BufferedReader reader = new BufferedReader(new InputStreamReader(in));
            StringBuilder builder = new StringBuilder();

            String line;
            // readLine strips each line ending and nothing is added between lines, so "a\nb" comes
            // back as "ab".
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            in.close();
            reader.close();

            return builder.toString();
        } catch(Exception e) {
            e.printStackTrace();
        }
        return null;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);

        //Actionbar setzen und Back-Button aktivieren
        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar title comes from the "HeaderTitle" extra.
        myToolbar.setTitle( getIntent().getStringExtra("HeaderTitle") );
        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //WebView initialisieren
        final WebView webView = (WebView) findViewById(R.id.webView_content);

        //Pinch2zoom, Größenanpassung, Scripte ausführen erlauben
        webView.getSettings().setBuiltInZoomControls( getIntent().getBooleanExtra("AllowPinchToZoom", false) );
        // Zooming works by gesture only. The on-screen zoom buttons stay hidden even when
        // "AllowPinchToZoom" is set.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setLoadWithOverviewMode( getIntent().getBooleanExtra("AllowPinchToZoom", false) );
        webView.getSettings().setUseWideViewPort( getIntent().getBooleanExtra("AllowPinchToZoom", false) );
        webView.getSettings().setJavaScriptEnabled( getIntent().getBooleanExtra("AllowJavaScript", false) );

        //HTML zusammensetzen oder Website aufrufen ?
        String strHTMLMarkup = "";
        String strBaseURL = "";

        // The template is used when the caller does not send "DisplayUsingTemplate". The colour is
        // written as "#" plus six hex digits with the alpha byte masked off, e.g. 0xFF3366CC
        // becomes "#3366cc".
        if( getIntent().getBooleanExtra("DisplayUsingTemplate", true) ) {
            //HTML über das Template rendern

            //Template laden
            strHTMLMarkup = readAsset(this, "webViewTemplate.html");

            //Template mit den Daten befüllen
            strHTMLMarkup = strHTMLMarkup.replace("%BACKGROUNDCOLOR%", String.format("#%06x", getResources().getColor( R.color.universityThirdColor ) & 0xffffff ) );
            // "%CONTENT%" is filled with the "PageData" extra and inserted as HTML.
            strHTMLMarkup = strHTMLMarkup.replace("%CONTENT%", getIntent().getStringExtra("PageData") );
            //Style für die Hintergrundfarbe entfernen
            strHTMLMarkup = strHTMLMarkup.replace("background-color:%BACKGROUNDCOLOR%;", "");
        }
        else {
            //Wenn wir einen URL-Aufruf statt lokal gespeicherter & vorgerenderter Inhalte tätigen
            if(getIntent().getStringExtra("WebsiteToDisplay").length() != 0) {
                //Browser-View der URL nutzen
                webView.setWebViewClient(new WebViewClient());
                // A plain WebViewClient keeps link navigation inside this WebView instead of
                // handing it to an external browser.
                webView.loadUrl(getIntent().getStringExtra("WebsiteToDisplay"));
                // Returning here skips loadDataWithBaseURL below, so a URL request never shows
                // PageData.
                return;
            }

            //Ansonsten (statt Template) alle Eingabedaten direkt nutzen
            strBaseURL = null;
            // Without the template, "PageData" is rendered as the complete document with a null
            // base URL.
            strHTMLMarkup = getIntent().getStringExtra("PageData");
        }

        //Darstellung in der WebView vornehmen
        webView.loadDataWithBaseURL(strBaseURL, strHTMLMarkup, "text/html", "utf-8", null);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_empty_menu, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The Up arrow closes the activity. Every item is reported as handled because true is
        // always returned.
        if(id == android.R.id.home) {
            //Schließen der Activity wenn Back-Button gedrückt wurde
            finish();
        }

        return true;
    }
}
