/*
 * Supplies the rows of the appointment widget's list. Appointments are loaded from AppointmentDao
 * for the period stored under WidgetDisplayStyle, once at construction and again in
 * onDataSetChanged, and getViewAt turns each one into a RemoteViews row. Rows are grouped by day,
 * and only the first row of each calendar day shows a date header, labelled today, tomorrow, or
 * with the weekday and date. Each row carries a fill-in intent with a campusnet link to its
 * appointment.
 */
package de.dorsatro.campusnet.widget;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import app.messages.AppointmentDao;
import de.dorsatro.campusnet.models.Appointment;
import de.dorsatro.campusnet.tuda.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

class AppointmentRemoteViewsFactory implements RemoteViewsService.RemoteViewsFactory {

	private ArrayList<Appointment> appointments = new ArrayList<Appointment>();

	private final Context context;

	private final SharedPreferences preferences;
	private final AppointmentDao repository;

	public AppointmentRemoteViewsFactory(Context context) {
		this.context = context;

		preferences = context.getSharedPreferences("campusNet", Context.MODE_PRIVATE);
		repository = new AppointmentDao(context);
		repository.open();
		// The stored style, default 1, is passed unchanged to findByPeriod, and the DAO is opened
		// only for this query and released right after.
		appointments = repository.findByPeriod(preferences.getInt("WidgetDisplayStyle", 1));
		repository.release();
	}

	@Override
	public int getCount() {
		return appointments.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public RemoteViews getLoadingView() {
		// Returning null lets the host show its default loading view.
		return null;
	}

	@Override
	public RemoteViews getViewAt(int position) {

		// get appointment at index
		Appointment appointment = appointments.get(position);

		// let factory inflate widget xml
		final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_appointment_item);

		Intent fillInIntent = new Intent();
		// This intent is merged into the click template that CampusNetWidgetProvider sets on the
		// list, so a tap delivers this appointment's link.
		fillInIntent.putExtra("link", "campusnet://appointments/" + appointment.appointment_id);

		// bind intent to view
		views.setOnClickFillInIntent(R.id.linearLayout, fillInIntent);

		Calendar previousDate;
		// The first row is compared with the current date, so a first appointment dated today
		// shows no header, while one on a later day does.
		if (position - 1 >= 0) {
			previousDate = appointments.get(position - 1).fromDate;

		} else {
			previousDate = new GregorianCalendar();
		}

		// show group header
		if (appointment.fromDate.get(Calendar.DAY_OF_MONTH) == previousDate.get(Calendar.DAY_OF_MONTH)
				&& appointment.fromDate.get(Calendar.MONTH) == previousDate.get(Calendar.MONTH)
				&& appointment.fromDate.get(Calendar.YEAR) == previousDate.get(Calendar.YEAR)) {
			views.setViewVisibility(R.id.datelayout, View.GONE);

		} else {
			views.setViewVisibility(R.id.datelayout, View.VISIBLE);

			// set the header date
			String headerDate;
			Calendar today = new GregorianCalendar();
			Calendar tomorrow = new GregorianCalendar();
			// The lenient calendar carries the overflow into the next month or year, so on 31
			// December, day 32 becomes 1 January of the following year.
			tomorrow.set(Calendar.DAY_OF_MONTH, tomorrow.get(Calendar.DAY_OF_MONTH) + 1);

			if (appointment.fromDate.get(Calendar.DAY_OF_MONTH) == today.get(Calendar.DAY_OF_MONTH)
					&& appointment.fromDate.get(Calendar.MONTH) == today.get(Calendar.MONTH)
					&& appointment.fromDate.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
				headerDate = context.getString(R.string.today);

			} else if (appointment.fromDate.get(Calendar.DAY_OF_MONTH) == tomorrow.get(Calendar.DAY_OF_MONTH)
					&& appointment.fromDate.get(Calendar.MONTH) == tomorrow.get(Calendar.MONTH)
					&& appointment.fromDate.get(Calendar.YEAR) == tomorrow.get(Calendar.YEAR)) {
				headerDate = context.getString(R.string.tomorrow);

			} else {
				String day = appointment.fromDate.getDisplayName(Calendar.DAY_OF_WEEK, Calendar.LONG,
						Locale.getDefault());
				String month = appointment.fromDate.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault());

				// In an English locale, a Monday that falls on the 5th of March gives "Monday, 05.
				// March".
				headerDate = String.format("%s, %02d. %s", day, appointment.fromDate.get(Calendar.DAY_OF_MONTH), month);
			}
			views.setTextViewText(R.id.txtHeaderDate, headerDate);
		}

		// Hours come from the 24-hour field and are zero-padded, so 9:05 becomes "09:05".
		String startTime = String.format("%02d:%02d", appointment.fromDate.get(Calendar.HOUR_OF_DAY),
				appointment.fromDate.get(Calendar.MINUTE));
		String endTime = String.format("%02d:%02d", appointment.toDate.get(Calendar.HOUR_OF_DAY),
				appointment.toDate.get(Calendar.MINUTE));

		views.setTextViewText(R.id.txt_startTime, startTime);
		views.setTextViewText(R.id.txt_endTime, endTime);

		views.setTextViewText(R.id.txtName, appointment.name);

		// room, or a placeholder if none is set
		String detailString = context.getString(R.string.no_room_specified);
		if (appointment.room != null && appointment.room.length() > 0) {
			detailString = appointment.room;
		}

		// typeName must be non-null here, or equals throws, and exams get the indicator plus a
		// type prefix in front of the room text.
		if (appointment.typeName.equals("exam")) {
			views.setViewVisibility(R.id.examIndicator, View.VISIBLE);
			detailString = context.getString(R.string.appointment_type_exam) + ", " + detailString;

		} else {
			// INVISIBLE keeps the indicator's space in the row layout, unlike GONE.
			views.setViewVisibility(R.id.examIndicator, View.INVISIBLE);
		}
		views.setTextViewText(R.id.txtType, detailString);

		return views;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public void onCreate() {
		// No action
	}

	@Override
	public void onDataSetChanged() {
		// Runs when the host is told the list changed, as refreshWidgetData does, and it replaces
		// the whole list using the current display style.
		repository.open();
		appointments = repository.findByPeriod(preferences.getInt("WidgetDisplayStyle", 1));
		repository.release();
	}

	@Override
	public void onDestroy() {
		// No action
	}

}
