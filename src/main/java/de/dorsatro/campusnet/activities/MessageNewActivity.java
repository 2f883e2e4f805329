/*
 * Composes and sends either a reply to a stored message or a new message to a course, depending on
 * which extra the starting intent carries, and the message extra wins when both are present.
 * populateFields builds the draft from that extra. The send button escapes the text and starts the
 * matching request while a full-screen overlay is shown, and sendReceiver hides the overlay and
 * reacts to the outcome. The receiver is registered only between onResume and onPause, so a result
 * broadcast while paused is not delivered here.
 */
package de.dorsatro.campusnet.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.background.ProgressOverlay;
import app.network.GetMessagesRequest;
import app.network.ReplyMessageRequest;
import app.network.RequestException;
import app.network.SendMessageCourseRequest;
import app.state.AppState;

import de.dorsatro.campusnet.models.Event;
import de.dorsatro.campusnet.models.Message;
import de.dorsatro.campusnet.tuda.R;
import de.dorsatro.campusnet.utils.ModalPasswordDialog;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;

public class MessageNewActivity extends AppCompatActivity {

	/**
	 * Covers the screen while a send is outstanding; shown in the send branch and hidden by
	 * sendReceiver on any result.
	 */
	private ProgressOverlay loadingView;
	private EditText bodyField;
	private EditText subjectField;
	private TextView recipientView;
	/**
	 * Parcelled message being replied to; when non-null it takes precedence over event both in
	 * populateFields and in the send branch.
	 */
	private Message message = null;
	/**
	 * Course event to write to; used only when no message extra was given.
	 */
	private Event event = null;

	/**
	 * Handles the course-send, reply and login-check broadcasts alike, reading the same success,
	 * errorMessage and errorCode extras from each.
	 */
	private BroadcastReceiver sendReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			loadingView.hide();
			// On success a fresh message fetch is started so the sent item can appear in the
			// lists, then this screen is closed; the flag makes the list reload when shown again.
			if (intent.getBooleanExtra("success", false)) {
				// request new messages
				new GetMessagesRequest().sendRequest();
				AppState.messagesChanged = true;
				onBackPressed();
			} else {
				String errorMessage = intent.getStringExtra("errorMessage");
				RequestException.ErrorCode errorCode = (RequestException.ErrorCode) intent
						.getSerializableExtra("errorCode");
				// The two password cases open the modal dialog, whose logout result closes this
				// screen in onActivityResult; every other code only shows the message as a toast
				// and leaves the draft in place.
				switch (errorCode) {
				case ReenterPassword:
				case RequirePasswordChange:
					Intent passwordDialogIntent = new Intent(getApplicationContext(),
							ModalPasswordDialog.class);
					passwordDialogIntent.putExtra("message", errorMessage);
					startActivityForResult(passwordDialogIntent, ModalPasswordDialog.requestCode);
					break;
				default:
					Toast.makeText(getApplicationContext(), errorMessage,
							Toast.LENGTH_LONG).show();
					break;
				}
			}
		}
	};

	/**
	 * Builds the initial draft. For a reply, the subject becomes the localized reply prefix, a
	 * space and the old subject. The body starts with an empty line, then the header from
	 * reply_message_format filled with three arguments, then the quoted body (empty if null). The
	 * dd.MM.yyyy and HH:mm patterns pad each part to two digits, so five past nine in the morning
	 * gives "09:05".
	 */
	private void populateFields() {
		if (message != null) {
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
			String date = sdf.format(message.dateAndTime.getTime());
			sdf = new SimpleDateFormat("HH:mm");
			String time = sdf.format(message.dateAndTime.getTime());
			Object args[];
			// Inbox messages are answered to their sender, messages from any other folder to their
			// original recipient.
			if (message.folder.equals("inbox")) {
				recipientView.setText(message.personFrom);
				args = new Object[] { message.personFrom, date, time };
			} else {
				recipientView.setText(message.personTo);
				args = new Object[] { message.personFrom, date, time };
			}
			subjectField.setText(getApplicationContext().getString(
					R.string.re)
					+ " " + message.subject);
			MessageFormat formatter = new MessageFormat(getResources()
					.getString(R.string.reply_message_format));
			bodyField.setText("\n" + formatter.format(args) + "\n"
					+ (message.body != null ? message.body : ""));
			// Focus and caret go to the start of the body, so the user types above the quoted
			// header.
			bodyField.requestFocus();
			bodyField.setSelection(0);
		} else if (event != null) {
			recipientView.setText(event.name);
			subjectField.setText("");
			bodyField.setText("");
			// A course message starts blank, with focus on the subject.
			subjectField.requestFocus();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the password dialog's logout result matters here; any other result keeps the screen
		// open.
		if (requestCode == ModalPasswordDialog.requestCode) {
			if (resultCode == ModalPasswordDialog.resultLogout) {
				finish();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reply_message);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.compose);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		message = new Message();

		loadingView = new ProgressOverlay(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		// Added on top of the inflated layout at full size so it can cover the whole form.
		this.addContentView(loadingView, lp);

		message = getIntent().getParcelableExtra("message");
		event = getIntent().getParcelableExtra("event");

		recipientView = (TextView) findViewById(R.id.txtPersonTo);

		subjectField = (EditText) findViewById(R.id.edt_message_subject);
		// Enter in the subject moves focus to the body and is consumed, so the subject cannot take
		// a line break from that key.
		subjectField.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					bodyField.requestFocus();
					return true;
				}
				return false;
			}
		});

		bodyField = (EditText) findViewById(R.id.edt_message_body);

		populateFields();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.actionbar_message_compose, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			finish();
			break;
		case R.id.btnSend:
			loadingView.show();
			// Both fields are trimmed and HTML-escaped; the comma and "&#10;" rewrites run after
			// escaping so the ampersands they insert are not escaped again.
			String body = bodyField.getText().toString().trim();
			String subject = Html.escapeHtml(subjectField.getText().toString()
					.trim());
			body = Html.escapeHtml(body).replaceAll(",", "&#130;");
			subject = subject.replaceAll(",", "&#130;");
			body = body.replaceAll("&#10;", "&#1310;");
			// A reply goes to the stored message id, a course message to the event's courseDataId;
			// both report back through sendReceiver.
			if (message != null) {
				new ReplyMessageRequest(message.messageId, subject, body)
						.sendRequest();
			} else if (event != null) {
				new SendMessageCourseRequest(event.courseDataId, subject, body)
						.sendRequest();
			}
			break;
		default:
			break;
		}
		// Every item counts as handled, including ones not matched above.
		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(this).unregisterReceiver(sendReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();
		// All three actions share one receiver; unregisterReceiver in onPause removes every
		// registration of it at once, so each onResume starts from none.
		LocalBroadcastManager.getInstance(this).registerReceiver(sendReceiver,
				new IntentFilter("SENDMESSAGECOURSE"));
		LocalBroadcastManager.getInstance(this).registerReceiver(sendReceiver,
				new IntentFilter("REPLYMESSAGE"));
		LocalBroadcastManager.getInstance(this).registerReceiver(sendReceiver,
				new IntentFilter("LOGINCHECK"));
	}
}
