package de.dorsatro.campusnet.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import de.dorsatro.campusnet.CampusNetApplication;
import de.dorsatro.campusnet.activities.DashboardActivity;
import de.dorsatro.campusnet.tuda.R;

public class CampusNetWidgetProvider extends AppWidgetProvider {

	/**
	 * Makes every placed instance of this widget query its list data again. It does nothing when
	 * the is_widget_enabled resource is false.
	 */
	public static void refreshWidgetData() {

		Resources resources = CampusNetApplication.getAppContext().getResources();
		boolean isWidgetEnabled = resources.getBoolean(R.bool.is_widget_enabled);

		if (isWidgetEnabled) {
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(CampusNetApplication.getAppContext());
			ComponentName thisWidget = new ComponentName(CampusNetApplication.getAppContext(), CampusNetWidgetProvider.class);

			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

			// This triggers onDataSetChanged in each widget's factory. The RemoteViews layout is
			// not rebuilt.
			appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.contentLayout);
		}
	}

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		for (int appWidgetId : appWidgetIds) {
			// Intent that sets the RemoteViewService
			Intent intent = new Intent(context, AppointmentWidgetService.class);
			// Add the app widget ID to the intent extras
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			// make the intent unique for this widget
			intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));

			// RemoteViews defines a view hierarchy that can run in another process
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_campusnet);
			// Set up RemoteViewsService to the collection view
			remoteViews.setRemoteAdapter(R.id.contentLayout, intent);

			Intent listItemIntent = new Intent(context, DashboardActivity.class);
			listItemIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			listItemIntent.setData(Uri.parse(listItemIntent.toUri(Intent.URI_INTENT_SCHEME)));

			int flags = 0;
			// From Android 12 (S) on, a PendingIntent must state its mutability. The template must
			// be mutable, or the row's fill-in intent (its "link" extra) is dropped. Older versions
			// get no flags.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				flags = PendingIntent.FLAG_MUTABLE;
			}

			PendingIntent listItemPendingIntent = PendingIntent.getActivity(context, 0, listItemIntent, flags);
			remoteViews.setPendingIntentTemplate(R.id.contentLayout, listItemPendingIntent);

			// Notify the app widget manager to update the widget with the latest data
			appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
		}

		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}
}
