/*
 * Downloads the server list from the URL held in the campusNetServerList string resource. Each
 * entry of its "list" array becomes a map with name, url and apikey, and the maps are sent in a
 * local SERVERLIST broadcast. Any failure is only printed: entries parsed before it are still
 * broadcast, and a failure before the loop yields an empty list.
 */
package app.network;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import de.dorsatro.campusnet.tuda.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServerListTask extends AsyncTask<Object, Void, ArrayList> {

    Context context;

    @Override
    protected ArrayList doInBackground(Object... params) {
        context = (Context) params[0];
        ArrayList servers = new ArrayList<Map>();
        try {
            String json = DataSyncManager.fetchUrl(context.getString(R.string.campusNetServerList));
            JSONArray jsonArray = new JSONObject(json).getJSONArray("list");
            // getString throws on a missing key, so the loop ends at the first incomplete entry
            // and later entries are dropped.
            for (int i=0; i< jsonArray.length(); i++) {
                JSONObject entry = jsonArray.getJSONObject(i);
                String name = entry.getString("name");
                String url = entry.getString("url");
                String apikey = entry.getString("apikey");
                Map<String, String> map = new HashMap<>();
                map.put("name", name);
                map.put("url", url);
                map.put("apikey", apikey);
                servers.add(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return servers;
    }

    @Override
    protected void onPostExecute(ArrayList result) {
        Intent broadcast = new Intent("SERVERLIST");
        // No success flag or error is sent; receivers get only the list, which may be empty.
        broadcast.putExtra("result", result);
        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
    }
}
