package de.dorsatro.campusnet.utils;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import de.dorsatro.campusnet.tuda.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.network.CredentialStore;
import app.network.LoginCheckRequest;
import app.network.PasswordCipher;
import app.network.RequestException;
import app.network.StartPageDispatchRequest;
import app.background.IdentityServerConfig;
import app.state.AppState;

/**
 * The ModalPasswordDialog class shows a dialog which the user can't dismiss
 * by pressing back or touching outside of it, until a valid password was entered
 * or a logout was requested. It also offers a link to the webportal.
 */
public class ModalPasswordDialog extends Activity implements View.OnClickListener {

    /**
     * resultLogout is passed to setResult when logout is chosen, so the caller can tell a logout
     * from other results.
     */
    public static int requestCode = 13164;
    public static int resultLogout = 18312;

    /**
     * Sets up the dialog and marks a password change as in progress.
     * @param savedInstanceState
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // remove the title bar
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // load layout
        setContentView(R.layout.modal_password_dialog);

        // set password change in progress
        SharedPreferences settings = getSharedPreferences("campusNet", Context.MODE_PRIVATE);
        // Set on every creation of the dialog. Nothing in this class clears it again.
        settings.edit().putBoolean("passwordChangeInProgress", true).apply();

        // this is important, so the dialog doesn't disappear if the overlay area is clicked
        setFinishOnTouchOutside(false);

        findViewById(R.id.btnWebportal).setOnClickListener(this);
        findViewById(R.id.btnLogout).setOnClickListener(this);
        // With an identity server configured, no password is typed here. The login button stays
        // hidden and gets no listener, so only the webportal and logout buttons work.
        if (IdentityServerConfig.isConfigured()) {
            // hide the password form
            Button btnLogin = (Button) findViewById(R.id.btnLogin);
            EditText edtPassword = (EditText) findViewById(R.id.edt_password);
            btnLogin.setVisibility(View.GONE);
            edtPassword.setVisibility(View.GONE);
        } else {
            findViewById(R.id.btnLogin).setOnClickListener(this);
        }

        String message = getIntent().getStringExtra("message");

        if (message != null && message.length() > 0) {
            TextView infoMessage = (TextView) findViewById(R.id.message);
            infoMessage.setText(message);
        }
    }

    /**
     * Overriding this, so it is not possible to cancel the dialog.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }

    /**
     * Identifies the button which was clicked and responds to the action
     * underlying the button.
     * @param view the view which has been clicked
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnLogin:
                EditText edt_password = (EditText) findViewById(R.id.edt_password);
                // The cipher is keyed by the package name, a "|" and the stored username. Reading
                // the password back needs the same pair.
                PasswordCipher cipher = new PasswordCipher(getApplication().getPackageName() + "|" + CredentialStore.getInstance().get("username"));

                // getBytes uses the platform default charset.
                String password = cipher.encrypt(edt_password.getText().toString().getBytes());
                CredentialStore.getInstance().put("password", password);

                // The new password is only checked through a chain of requests. A successful
                // STARTPAGE_DISPATCH broadcast starts a LoginCheckRequest, and a successful
                // LOGINCHECK finishes the dialog.
                new StartPageDispatchRequest().sendRequest();
                break;

            case R.id.btnLogout:
                AppState.isLogoutPending = true;
                // The global flag and the result code are both set before finish, so the caller
                // sees them when this activity returns.
                setResult(resultLogout);
                finish();
                break;

            case R.id.btnWebportal:
                String alledgedURL1 = "/scripts/mgrqispi.dll";
                String alledgedURL2 = "/scripts/mgrqcgi";

                // Either script path is removed from the classic URL to get the portal base. A
                // non-empty campusNetWebPortal string replaces that result.
                String campusNetUrl = getString(R.string.campusNetClassic).replace(alledgedURL1, "");
                campusNetUrl = campusNetUrl.replace(alledgedURL2, "");

                if (getString(R.string.campusNetWebPortal).length() > 0) {
                    campusNetUrl = getString(R.string.campusNetWebPortal);
                }

                // open the webportal
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(campusNetUrl));
                startActivity(intent);
                break;
        }
    }

    /**
     * Handles both STARTPAGE_DISPATCH and LOGINCHECK results. A missing "success" extra counts as
     * a failure.
     */
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {

        /*
         * This method doesn't let you do long tasks
        */
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean success = intent.getBooleanExtra("success", false);

            if (success) {
                String requestType = intent.getStringExtra("requestType");

                if (requestType.equals("STARTPAGE_DISPATCH")) {
                    new LoginCheckRequest().sendRequest();

                } else {
                    finish();
                }
            } else {
                String errorMessage = intent.getStringExtra("errorMessage");
                RequestException.ErrorCode errorCode = (RequestException.ErrorCode) intent.getSerializableExtra("errorCode");
                // Every error code currently leads to the same toast, showing errorMessage as
                // sent.
                switch (errorCode) {
                    default:
                        Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_LONG).show();
                        break;
                }
            }
        }
    };

    /**
     * Sets the filters for the different types of request
     */
    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        // Registered here and removed in onPause, so results that arrive while the dialog is
        // paused are not received.
        broadcastManager.registerReceiver(loginReceiver, new IntentFilter("STARTPAGE_DISPATCH"));
        broadcastManager.registerReceiver(loginReceiver, new IntentFilter("LOGINCHECK"));
    }

    /**
     * Unsets the filters for the different kinds of operations so
     * there won't be any side effects.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(loginReceiver);
    }
}
