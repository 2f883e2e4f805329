/*
 * Runs the GetCanteenData sync off the main thread, then sends a local CANTEENS broadcast. The
 * background step records any CampusNetException in a map, and success is reported when that map
 * stayed empty.
 */
package app.network;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;

/**
 * Asynchronous task that requests the canteen data and
 * broadcasts the result.
 */
public class CanteenTask extends AsyncTask<Object, Void, HashMap>
{
	/**
	 * Set from the first execute argument in doInBackground and read in onPostExecute, so execute
	 * must be given a Context as its first parameter.
	 */
	Context context;
	
	@Override
	protected HashMap doInBackground(Object... params)
	{
		context = (Context) params[0];
		HashMap<String, Object> map = new HashMap<>();
		try
		{
			DataSyncManager.getInstance().requestData("GetCanteenData", null);
		}
		catch (CampusNetException e)
		{
			map.put("errorCode", e.type);
			map.put("errorMessage", e.getLocalizedMessage());
		}
		return map;
	}
	
	@Override
	protected void onPostExecute(HashMap result)
	{
		Intent broadcast = new Intent("CANTEENS");
		broadcast.putExtra("success", result.isEmpty());
		
		broadcast.putExtra("requestType", "CANTEENS");
		broadcast.putExtra("result", result);
		
		LocalBroadcastManager.getInstance(context).sendBroadcast(broadcast);
	}
}
