/*
 * Refreshes news feeds in the background and reports the outcome in a local NEWS broadcast. The
 * params are a boolean, which when true first refreshes the feed list, and a Context. The
 * displayed feeds are then read from NewsFeedDao and their data requested one after another. The
 * first CampusNetException stops the loop, and its type and message go into the result map, whose
 * emptiness becomes the success flag.
 */
package app.network;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.messages.NewsFeedDao;
import de.dorsatro.campusnet.models.NewsFeed;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class NewsFeedSyncTask extends AsyncTask<Object, Void, HashMap> {
    Context context;

    @Override
    protected HashMap doInBackground(Object... params) {
        boolean updateList = (boolean) params[0];
        context = (Context) params[1];
        NewsFeedDao newsFeedDao = new NewsFeedDao(context);
        HashMap result = new HashMap<String, Object>();

        try {
            if (updateList)
                DataSyncManager.getInstance().requestData("GetNewsFeedListData", null);
            newsFeedDao.open();
            List<NewsFeed> feedList = newsFeedDao.getDisplayed();
            // The displayed feeds are read once, before any per-feed request is made.
            newsFeedDao.close();
            for (NewsFeed feed : feedList) {
                // Each feed is passed as the single NewsFeed argument of a GetNewsFeedData
                // request.
                LinkedHashMap<String, Object> args = new LinkedHashMap<String, Object>();
                args.put("NewsFeed", feed);
                DataSyncManager.getInstance().requestData("GetNewsFeedData", args);
            }
        } catch (CampusNetException e) {
            result.put("errorCode", e.type);
            result.put("errorMessage", e.getLocalizedMessage());
        }
        return result;
    }

    @Override
    protected void onPostExecute(HashMap result) {
        Intent broadcast = new Intent("NEWS");
        broadcast.putExtra("success", result.isEmpty());
        broadcast.putExtra("requestType", "NEWS");
        broadcast.putExtra("result", result);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }
}
