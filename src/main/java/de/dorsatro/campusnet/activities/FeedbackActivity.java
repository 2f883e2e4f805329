/*
 * Lets the user send feedback by email, optionally with a diagnostic report attached. The button
 * calls sendFeedbackWithPermissionCheck. If write-storage permission is held, or the device runs
 * API 33 or later, the report is written and attached at once. Otherwise a yes/no dialog either
 * requests the permission, whose answer comes back in onRequestPermissionsResult under request
 * code 0, or sends the mail without the report. sendFeedbackMail builds the send intent and shows
 * a toast with the address when no app accepts it.
 */
package de.dorsatro.campusnet.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.background.DiagnosticLog;
import de.dorsatro.campusnet.tuda.R;
import de.dorsatro.campusnet.utils.GenericFileProvider;

import java.io.File;

public class FeedbackActivity
    extends AppCompatActivity
    implements View.OnClickListener
{
    /**
     * Set to this in onCreate; the dialog's listener passes it as the activity for the permission
     * request.
     */
    private Activity hostActivity;

    private void sendFeedbackMail(boolean attachFile) {
        Intent feedbackEMail = new Intent(Intent.ACTION_SEND);
        // The message/rfc822 type limits the targets to apps that handle email messages.
        feedbackEMail.setType("message/rfc822");
        feedbackEMail.putExtra(Intent.EXTRA_EMAIL, new String[]{getResources().getString(R.string.feedback_mail_address)});
        feedbackEMail.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.setting_feedback) + ": " + getString(R.string.app_name) + " - Android");
        // Attaches the file at DiagnosticLog's report path; callers write the report before asking
        // for the attachment.
        if (attachFile) {
            File attachment = new File(DiagnosticLog.getReportPath());
            Uri fileUri;
            // From Android N on, file URIs may not be handed to other apps, so a FileProvider
            // content URI is used together with a read grant for the receiving app.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                fileUri = Uri.fromFile(attachment);
            } else {
                fileUri = FileProvider.getUriForFile(getApplicationContext(), GenericFileProvider.authority, attachment);
                feedbackEMail.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
            feedbackEMail.putExtra(Intent.EXTRA_STREAM, fileUri);
        }
        // Any failure to start the intent, such as no mail app being installed, shows the address
        // in a toast instead.
        try {
            startActivity(feedbackEMail);
        } catch (Exception e) {
            Toast.makeText(FeedbackActivity.this, getString(R.string.feedback_mail_not_configured) + " " + getString(R.string.feedback_mail_address), Toast.LENGTH_LONG).show();
        }
    }

    public void sendFeedbackWithPermissionCheck() {
        // On API 33 and later the permission check is skipped and the report is written without
        // it.
        boolean permissionGranted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (permissionGranted) {
            DiagnosticLog.getInstance().writeDiagnosticReport();
            sendFeedbackMail(true);
        } else {
            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Request code 0 must match the case in onRequestPermissionsResult.
                            ActivityCompat.requestPermissions(hostActivity, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, 0);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Choosing no sends the mail without the diagnostic report.
                            sendFeedbackMail(false);
                            break;
                    }
                }
            };
            new AlertDialog.Builder(this, R.style.AlertDialog)
                .setMessage(getResources().getString(R.string.alert_feedback_attachment_question))
                .setPositiveButton(getResources().getString(R.string.confirm_yes), onClickListener)
                .setNegativeButton(getResources().getString(R.string.confirm_no), onClickListener)
                .show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnFeedback:
                sendFeedbackWithPermissionCheck();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.setting_feedback);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        findViewById(R.id.btnFeedback).setOnClickListener(this);
        hostActivity = this;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_empty_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen; every item returns true, so none is passed on.
        if (item.getItemId() == android.R.id.home)
            finish();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 0:
                // Needs exactly one result and that result granted. A denial or an empty array, as
                // from a cancelled request, shows a toast, and no mail is sent.
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    DiagnosticLog.getInstance().writeDiagnosticReport();
                    sendFeedbackMail(true);
                } else {
                    Toast.makeText(FeedbackActivity.this, getString(R.string.alert_read_write_permissions_required), Toast.LENGTH_LONG).show();
                }
        }
    }
}
