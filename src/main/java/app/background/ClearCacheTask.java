/*
 * Resets the app to a freshly installed state on a worker thread. It cancels the refresh alarm,
 * resets RequestManager, wipes the "campusNet" preferences, deletes downloaded material files and
 * the app's data folders, prunes the app folder in Downloads, and then runs AppInitializer again.
 * The deletions come before re-initialization so that initialization starts from empty storage.
 * onPostExecute then runs on the main thread, tells the optional callback and refreshes the
 * widget.
 */
package app.background;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;

import app.messages.MaterialDao;
import app.network.RequestManager;
import de.dorsatro.campusnet.models.Material;
import de.dorsatro.campusnet.tuda.R;
import de.dorsatro.campusnet.widget.CampusNetWidgetProvider;

import java.io.File;
import java.util.ArrayList;

import init.AppInitializer;

/**
 *  This AsyncTask clears settings, app data and local files and initializes the app again
 */

public class ClearCacheTask extends AsyncTask<Void, Void, Void> {
    private final Context context;
    private final ClearCacheCallback callback;

    public ClearCacheTask(Context context, ClearCacheCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * The parent of the cache directory is the app's data directory. Every entry there except
     * "lib" is deleted recursively, including the cache directory itself.
     */
    private void clearSiblingDirs() {
        File cacheDir = context.getCacheDir();
        File baseDir = new File(cacheDir.getParent());

        if (!baseDir.exists()) {
            return;
        }

        String[] children = baseDir.list();

        // list() returns null when the path is not a readable directory; in that case nothing is
        // deleted.
        if (children == null) {
            return;
        }

        for (String child : children) {
            if (child.equals("lib")) {
                continue;
            }

            deleteRecursively(new File(baseDir, child));
        }
    }

    /**
     * Delete the given file or directory, including everything below it.
     */
    private static boolean deleteRecursively(File fileOrDir) {
        // Works depth first: children go before their directory, because File.delete only removes
        // empty directories.
        if (fileOrDir != null && fileOrDir.isDirectory()) {
            String[] children = fileOrDir.list();

            if (children != null) {
                for (String child : children) {
                    if (!deleteRecursively(new File(fileOrDir, child))) {
                        // Stops at the first child that cannot be deleted and leaves the remaining
                        // siblings in place. A null argument counts as success.
                        return false;
                    }
                }
            }
        }

        return (fileOrDir == null) || fileOrDir.delete();
    }

    /**
     * Delete the given directory and the directories below it, as far as they are empty.
     */
    private static void deleteTree(File node) {
        // Regular files are never deleted here, so any directory that still holds a file stays,
        // together with all of its parents.
        if (node != null && node.isDirectory()) {
            String children[] = node.list();

            if (children != null) {
                for (String child : children) {
                    deleteTree(new File(node, child));
                }
            }

            node.delete();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        int intentFlags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            intentFlags = PendingIntent.FLAG_MUTABLE;
        }

        // Cancel all background refresh alarms
        Intent intentRefreshDataService = new Intent(context, BackgroundRefreshReceiver.class);
        // Uses the same receiver class and request code 0 as scheduleUpdateAlarm, so
        // AlarmManager.cancel matches that alarm.
        PendingIntent pendingIntentRefreshDataService = PendingIntent.getBroadcast(context, 0, intentRefreshDataService, intentFlags);
        AlarmManager service = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        service.cancel(pendingIntentRefreshDataService);

        // Reset RequestManager
        RequestManager.getInstance().reset();

        // Clear Settings
        context.getSharedPreferences("campusNet", Context.MODE_PRIVATE).edit().clear().apply();

        // Clear local material files (read from the database before it is deleted below)
        MaterialDao materialDao = new MaterialDao(context.getApplicationContext());
        // The DAO is opened only for this one query and is closed before the files are removed.
        materialDao.open();
        ArrayList<Material> localMaterials = materialDao.getMaterialsWithFiles();
        materialDao.close();

        for (Material mat : localMaterials) {
            // Each stored path is deleted on its own; a failed delete is not reported.
            new File(mat.pathAndFilename).delete();
        }

        // Clear app data folders except lib
        clearSiblingDirs();

        // Clear the app folder in Downloads
        File certExportPath = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), context.getString(R.string.app_name));
        deleteTree(certExportPath);

        // Init stuff again
        AppInitializer appInit = new AppInitializer(context);
        // Runs last, so that initialization writes its defaults into the emptied preferences and
        // folders.
        appInit.initialize();

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The callback is optional; a null callback simply skips the notification.
        if (callback != null)
            callback.onComplete();

        // Update Widget
        CampusNetWidgetProvider.refreshWidgetData();
    }
}
