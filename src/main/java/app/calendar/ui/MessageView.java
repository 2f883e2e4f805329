/*
 * Shows one message as a list row with an unread mark, the other party's name, a compact timestamp
 * and the subject. The constructor inflates message_listitem and caches its views. bind fills them
 * from the current message, and setItem only swaps the message, so bind must follow it.
 */
package app.calendar.ui;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.dorsatro.campusnet.CampusNetApplication;
import de.dorsatro.campusnet.models.Message;
import de.dorsatro.campusnet.tuda.R;

public class MessageView extends LinearLayout {
	
	private Message message;
	private final TextView subject;
	private final TextView date;
	private final TextView sender;
	private final ImageView unreadMark;

	public MessageView(Context context, Message message) {
		super(context);
		this.message = message;
    	LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
    	li.inflate(R.layout.message_listitem, this, true); 
    	
		subject = (TextView)this.findViewById(R.id.txt_subject);
    	date = (TextView)this.findViewById(R.id.txt_date);
    	sender = (TextView)this.findViewById(R.id.txt_sender);
    	unreadMark = (ImageView)this.findViewById(R.id.imgUnreadMark);

	}
	
	/**
	 * message.folder is dereferenced without a check, so it must be non-null. Only the "inbox"
	 * folder shows unread marks and the sender; any other folder shows the recipient.
	 */
	public void bind(){

		
		//Show mark if mail is unread
		if(message.unread && message.folder.equals("inbox"))
			unreadMark.setVisibility(View.VISIBLE);
		else
			unreadMark.setVisibility(View.INVISIBLE);
		
		//Show Author or receiver
		if(message.folder.equals("inbox"))
			this.sender.setText(message.personFrom);
		else
			this.sender.setText(message.personTo);

		// Messages from today show only a time and older ones only a date, both in formats taken
		// from the device settings through the application context.
		java.text.DateFormat date_format;
		
		//time only for today's messages, date otherwise
		if(DateUtils.isToday(message.dateAndTime.getTimeInMillis()))
			date_format = DateFormat.getTimeFormat(CampusNetApplication.getAppContext());
		else
			date_format = DateFormat.getDateFormat(CampusNetApplication.getAppContext());
		
		String format_date = date_format.format(message.dateAndTime.getTime());
		date.setText(format_date);
		
		//Show Subject
		this.subject.setText(message.subject);
		
		
	}

	public void setItem(Message message) {
		this.message = message;
	}

}
