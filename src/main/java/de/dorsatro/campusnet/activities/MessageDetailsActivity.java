/*
 * Shows one message passed in the "message" extra and lets the user delete it or reply to it. An
 * unread inbox message is marked read on the server when the screen is created. Delete asks for
 * confirmation and then sends DeleteMessageRequest. Both requests report back as local broadcasts,
 * and resultReceiver then updates the local MessageDao store and sets AppState.messagesChanged.
 * Reply opens MessageNewActivity with the same message.
 */
package de.dorsatro.campusnet.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.dorsatro.campusnet.models.Message;
import de.dorsatro.campusnet.tuda.R;
import de.dorsatro.campusnet.utils.ModalPasswordDialog;

import java.text.DateFormat;

import app.messages.MessageDao;

import app.network.DeleteMessageRequest;
import app.network.RequestException;
import app.network.SetMessageStatusRequest;
import app.state.AppState;

public class MessageDetailsActivity extends AppCompatActivity {
    private Message message;

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == ModalPasswordDialog.requestCode && resultCode == ModalPasswordDialog.resultLogout) {
            finish();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_detail);

        Toolbar appToolbar = (Toolbar) findViewById(R.id.toolbar);
        appToolbar.setTitle(R.string.details);
        setSupportActionBar(appToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        //get message passed in the intent
        message = getIntent().getParcelableExtra("message");

        //get views
        TextView toOrFromTxt = (TextView)findViewById(R.id.txtToOrFrom);
        TextView senderOrRecpNameTxt = (TextView)findViewById(R.id.txtSenderOrRecpName);
        TextView subjectTxt = (TextView)findViewById(R.id.txtSubject);
        TextView dateTimeTxt = (TextView)findViewById(R.id.txtDateTime);
        TextView messageTxt = (TextView)findViewById(R.id.txt_message_body);

        // Only the server request is sent here; the local unread flag changes when the
        // SETMESSAGESTATUS success broadcast arrives.
        if (message.unread && message.folder.equals("inbox"))
        {
            new SetMessageStatusRequest(message.messageId, true).sendRequest();
        }
        //set sender or recipient name label
        if (message.folder.equals("inbox")) {
            toOrFromTxt.setText(getResources().getString(R.string.from));
            senderOrRecpNameTxt.setText(message.personFrom);
        } else {
            toOrFromTxt.setText(getResources().getString(R.string.to));
            senderOrRecpNameTxt.setText(message.personTo);
        }

        // Both formats follow the device's locale and 12 or 24 hour setting; date and time are
        // joined with one space.
        DateFormat dateFormat = android.text.format.DateFormat
                .getMediumDateFormat(this);
        DateFormat timeFormat = android.text.format.DateFormat
                .getTimeFormat(this);

        //set date and time
        dateTimeTxt.setText(dateFormat.format(message.dateAndTime.getTime()) + " "
                + timeFormat.format(message.dateAndTime.getTime()));
        //set subject
        subjectTxt.setText(message.subject);
        //set body
        messageTxt.setText(message.body == null ? "" : message.body);
    }

    /**
     * Only inbox messages get delete and reply. Reply is hidden for the sender "System" or when
     * the permission_reply_message resource is false. Other folders get an empty menu and so
     * cannot be deleted here.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        if (message.folder.equals("inbox")) {
            getMenuInflater().inflate(R.menu.actionbar_message_details, menu);
            if (message.personFrom.equals("System") || !getResources().getBoolean(R.bool.permission_reply_message))
                menu.findItem(R.id.btnReplyMessage).setVisible(false);
            return super.onCreateOptionsMenu(menu);
        } else {
            getMenuInflater().inflate(R.menu.actionbar_empty_menu, menu);
            return true;
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.btnDeleteMessage:
                 DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                // Only the request is sent; the local deletion and closing the
                                // screen wait for the DELETEMESSAGE success broadcast.
                                new DeleteMessageRequest(message.messageId).sendRequest();
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                dialog.dismiss();
                                break;
                        }
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
                builder.setMessage(getResources().getString(R.string.confirm_delete_message))
                        .setPositiveButton(getResources().getString(R.string.confirm_yes), dialogClickListener)
                        .setNegativeButton(getResources().getString(R.string.confirm_no), dialogClickListener).show();
                break;
            case R.id.btnReplyMessage:
                Intent intent = new Intent(this, MessageNewActivity.class);
                intent.putExtra("message", message);
                startActivity(intent);
        }
        return true;
    }

    /**
     * On success, requestType tells which request finished, so it must be non-null. Every success,
     * including a login check, sets AppState.messagesChanged. A failure must carry an errorCode,
     * since a null enum cannot be switched on.
     */
    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getBooleanExtra("success", false)) {
                if (intent.getStringExtra("requestType").equals("SETMESSAGESTATUS")) {
                    MessageDao messageStore = new MessageDao(getApplicationContext());
                    messageStore.open();
                    // Updates the in-memory message as well, so it matches the store row whose
                    // unread column is set to 0.
                    message.unread = false;
                    messageStore.updateField(message.messageId, "unread", 0);
                    messageStore.close();
                }
                else if(intent.getStringExtra("requestType").equals("DELETEMESSAGE")){
                    MessageDao messageStore = new MessageDao(getApplicationContext());
                    messageStore.open();
                    messageStore.deleteMessage(message.messageId);
                    messageStore.close();
                    // Closes the screen only after the row has been removed from the local store.
                    finish();
                }
                AppState.messagesChanged = true;
            } else {
                String errorMessage = intent.getStringExtra("errorMessage");
                RequestException.ErrorCode errorCode = (RequestException.ErrorCode)intent.getSerializableExtra("errorCode");
                switch(errorCode) {
                    case ReenterPassword:
                    case RequirePasswordChange:
                        Intent passwordDialogIntent = new Intent(getApplicationContext(), ModalPasswordDialog.class);
                        passwordDialogIntent.putExtra("message", errorMessage);
                        startActivityForResult(passwordDialogIntent, ModalPasswordDialog.requestCode);
                        break;
                    default:
                        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
    }

    public void onResume() {
        super.onResume();
        // One receiver is registered under three filters and removed by the single unregister call
        // in onPause.
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter("SETMESSAGESTATUS"));
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter("DELETEMESSAGE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(resultReceiver, new IntentFilter("LOGINCHECK"));
    }
}
