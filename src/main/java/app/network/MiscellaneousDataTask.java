/*
 * Runs the GetMiscellaneousData sync off the main thread and reports the outcome in a local
 * MISCELLANEOUS broadcast. params[0] must be a Context. An empty result map means success; a
 * CampusNetException puts errorCode and errorMessage into the map, which turns success false.
 */
package app.network;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

public class MiscellaneousDataTask extends AsyncTask<Object, Void, HashMap> {

    /**
     * Set in doInBackground and read in onPostExecute, which runs after it.
     */
    Context context;

    @Override
    protected HashMap doInBackground(Object... params) {
        context = (Context) params[0];
        HashMap result = new HashMap<String, Object>();
        try {
            DataSyncManager.getInstance().requestData("GetMiscellaneousData", null);
        } catch (CampusNetException e) {
            result.put("errorCode", e.type);
            result.put("errorMessage", e.getLocalizedMessage());
        }
        return result;
    }

    @Override
    protected void onPostExecute(HashMap result) {
        Intent broadcast = new Intent("MISCELLANEOUS");
        broadcast.putExtra("success", result.isEmpty());
        broadcast.putExtra("requestType", "MISCELLANEOUS");
        broadcast.putExtra("result", result);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }
}
