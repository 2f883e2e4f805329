package de.dorsatro.campusnet.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

/**
 * Hands the widget's list its rows from {@link AppointmentRemoteViewsFactory}.
 */
public class AppointmentWidgetService extends RemoteViewsService {

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new AppointmentRemoteViewsFactory(this.getApplicationContext());
	}
}
