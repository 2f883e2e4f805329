/*
 * Shows one news item in a WebView. The item and its feed arrive as parcelable intent extras, and
 * an HTML template read from the assets has its placeholders filled with the item's date, link,
 * headline and content, the feed name and a theme color. A failure while reading or filling the
 * template is only printed, and the WebView stays empty.
 */
package de.dorsatro.campusnet.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

import de.dorsatro.campusnet.models.NewsFeed;
import de.dorsatro.campusnet.models.NewsItem;
import de.dorsatro.campusnet.tuda.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;

public class NewsDetailsActivity extends androidx.appcompat.app.AppCompatActivity  {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.details);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Both extras must be present. The date formatting below runs outside the try block, and
        // the feed name is read inside it.
        final NewsItem newsItem = getIntent().getParcelableExtra("newsItem");
        final NewsFeed newsFeed = getIntent().getParcelableExtra("newsFeed");
        // Format the date
        DateFormat datumFormat = android.text.format.DateFormat.getMediumDateFormat(this);
        DateFormat zeitFormat = android.text.format.DateFormat.getTimeFormat(this);
        // The date and time use the device's locale formats and are joined by a single space, so a
        // medium date is followed by the user's time format.
        String datum = datumFormat.format(newsItem.date.getTime()) + " " + zeitFormat.format(newsItem.date.getTime());
        WebView wvContent = findViewById(R.id.webView_content);
        try {
            // Get the template
            InputStream is = getBaseContext().getAssets().open("news_template.html");
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            StringBuilder buffer = new StringBuilder();

            // Lines are appended with no separator, so the template's own line breaks are dropped.
            String line = reader.readLine();
            while (line != null) {
                buffer.append(line);
                line = reader.readLine();
            }

            is.close();
            reader.close();
            // Get the content
            String html = buffer.toString();
            int color = getResources().getColor(R.color.universityThirdColor);
            // Masking clears the alpha byte so only the RGB part is left. For example, 0xFF336699
            // becomes 0x336699 and gives "#336699".
            color = color & 0x00FFFFFF;
            String strHex = "#" + Integer.toHexString(color);
            html = html.replaceAll("%BACKGROUNDCOLOR%", strHex);
            html = html.replaceAll("%DATETIME%", datum);
            html = html.replace("%FEEDNAME%", TextUtils.htmlEncode(newsFeed.title));
            html = html.replace("%LINK%", TextUtils.htmlEncode(newsItem.link));
            html = html.replace("%HEADLINE%", TextUtils.htmlEncode(newsItem.title));
            // The content goes in unescaped so its own markup renders. The feed name, link and
            // headline are HTML-encoded, so their characters show as literal text.
            html = html.replace("%CONTENT%", newsItem.content);
            html = html.replaceAll("%READMORE%", getString(R.string.news_read_more));

            wvContent.loadDataWithBaseURL("", html, "text/html", "utf-8", null);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_empty_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem){
        if(menuItem.getItemId()==android.R.id.home){
            finish();
        }
        return true;
    }
}
