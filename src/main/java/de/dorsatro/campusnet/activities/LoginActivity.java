/*
 * Signs a user in, either through an OpenID Connect authorization-code flow with PKCE or with a
 * username and password; useOpenIdLogin picks the path once per instance. The credential path
 * stores the username and encrypted password in CredentialStore and sends
 * StartPageDispatchRequest. The OpenID path fetches the server configuration, opens the browser,
 * exchanges the returned code for tokens, stores the actorId from the first UserContext, and then
 * sends LoginCheckRequest. Results arrive as local broadcasts in responseReceiver, which chains
 * STARTPAGE_DISPATCH to LOGINCHECK to GETPERSONTYPE, stores the chosen actorType and finishes the
 * screen. The loading flag and overlay block repeat submits, and every error path clears them
 * through showErrorDialog. Five quick taps on the logo start a feedback mail that can carry a
 * diagnostic report.
 */
package de.dorsatro.campusnet.activities;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import de.dorsatro.campusnet.CampusNetApplication;
import de.dorsatro.campusnet.models.UserContext;
import de.dorsatro.campusnet.tuda.R;
import de.dorsatro.campusnet.utils.GenericFileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.CodeVerifierUtil;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenResponse;

import app.network.AuthStateManager;
import app.network.AdministrationService;
import app.network.CredentialStore;
import app.network.ListCallback;
import app.network.LoginCheckRequest;
import app.network.PasswordCipher;
import app.network.PersonTypeRequest;
import app.network.RequestException;
import app.network.StartPageDispatchRequest;

import app.background.DiagnosticLog;
import app.background.IdentityServerConfig;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class LoginActivity extends Activity implements View.OnClickListener {

	/** Request codes */
	private static final int RC_AUTH = 4711;

	/* UI Elements */
	private RelativeLayout loadingOverlay;
	private Button agreementButton;
	private CheckBox agreementBox;
	private EditText usernameField;
	private EditText passwordField;

	/* State */
	private final boolean useOpenIdLogin = IdentityServerConfig.isConfigured();
	/**
	 * Changed only through setLoading; while true, onLoginClicked ignores further taps on the
	 * login button.
	 */
	private boolean loading = false;

	/**
	 * Set in onCreate so the permission dialog's anonymous listener can pass the activity to
	 * requestPermissions, where this would name the listener.
	 */
	private LoginActivity activity = null;

	/**
	 * Counts consecutive logo taps in which each gap is at most 3000 ms; a value of 0 in
	 * lastLogoTapTime means no run is in progress.
	 */
	private int logoTapCount = 0;
	private long lastLogoTapTime = 0;

	/* application properties */
	private SharedPreferences preferences;

	/* openID */
	private AuthStateManager authStateManager;

	/**
	 * Taken from the application in startAuthorizationRequest and again before the token request.
	 */
	private AuthorizationService authService;

	@Override
	public void onClick(View view)
	{
		switch (view.getId())
		{
		case R.id.agreementButton:
			Intent termsIntent = new Intent(this, TermsOfUseActivity.class);
			startActivity(termsIntent);
			break;
		case R.id.btn_login:
			onLoginClicked();
			break;
		}
	}

	private void onLoginClicked()
	{
		if (loading)
		{
			return;
		}

		// Whichever path runs, its result is reported later by callbacks or broadcasts, never by a
		// return value.
		if (useOpenIdLogin)
			startOpenIdLogin();
		else
			loginWithCredentials();
	}

	private void startOpenIdLogin()
	{
		// The agreement is checked before any network call; the red background stays until the box
		// is toggled or loading starts.
		if (!agreementBox.isChecked())
		{
			agreementBox.setBackgroundColor(getResources().getColor(R.color.universityErrorColor));
			showErrorDialog(getString(R.string.error_accept_agreements));
			return;
		}

		setLoading(true);
		final Uri identityServerUri = Uri
				.parse(CampusNetApplication.getAppContext().getString(R.string.identityServerURL));

		final AuthorizationServiceConfiguration.RetrieveConfigurationCallback callback = new AuthorizationServiceConfiguration.RetrieveConfigurationCallback() {
			@Override
			public void onFetchConfigurationCompleted(
					AuthorizationServiceConfiguration serviceConfiguration,
					AuthorizationException ex) {
				// showErrorDialog also calls setLoading(false), so this early return leaves the
				// form usable again.
				if (ex != null || serviceConfiguration == null) {
					Log.e(TAG, "Failed to fetch identity server configuration. Exception: " + ex);

					showErrorDialog(getString(R.string.alert_unexpected_end_of_stream));
					return;
				}
				// Saves a new AuthState that holds only the fetched configuration, before the
				// browser flow starts.
				authStateManager.saveAuthState(new AuthState(serviceConfiguration));
				startAuthorizationRequest(RC_AUTH, false, serviceConfiguration);
			}
		};

		AuthorizationServiceConfiguration.fetchFromUrl(identityServerUri, callback);
	}

	private void loginWithCredentials()
	{
		// All three conditions must hold. Length is tested without trimming, so a field with only
		// spaces counts as filled.
		if (usernameField.getText().toString().length() != 0
				&& passwordField.getText().toString().length() != 0 && agreementBox.isChecked())
		{
			setLoading(true);
			// The cipher is keyed by the package name and the username joined with a bar. For the
			// username abc this gives the package name followed by "|abc".
			PasswordCipher passwordCipher = new PasswordCipher(getApplication().getPackageName()
					+ "|" + usernameField.getText().toString());

			// connect
			CredentialStore.getInstance().put("username", usernameField.getText().toString());
			// Only the encrypted bytes of the password are put into the store, never the plain
			// text.
			CredentialStore.getInstance().put(
					"password",
					passwordCipher.encrypt(passwordField.getText().toString().getBytes()));

			// The outcome arrives as a STARTPAGE_DISPATCH broadcast, which responseReceiver gets
			// only while the screen is resumed.
			new StartPageDispatchRequest().sendRequest();
		} else
		{
			// oops, some field is empty
			if (usernameField.getText().toString().length() == 0)
				usernameField.setBackgroundColor(getResources().getColor(
						R.color.universityErrorColor));

			// Each empty field is marked separately, so several can be red at once.
			// setLoading(true) or a change on the checkbox resets them.
			if (passwordField.getText().toString().length() == 0)
				passwordField.setBackgroundColor(getResources().getColor(
						R.color.universityErrorColor));

			if (!agreementBox.isChecked())
				agreementBox.setBackgroundColor(getResources().getColor(
						R.color.universityErrorColor));

			showErrorDialog(getString(R.string.error_incomplete_login_data));
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		activity = this;
		// Holds actorId, actorType and the server entries cnurl and cnkey. The receiver clears
		// this file after a failed request.
		preferences = getSharedPreferences("campusNet", Context.MODE_PRIVATE);

		authStateManager = AuthStateManager.getInstance(this);

		usernameField = (EditText) findViewById(R.id.edt_username);
		passwordField = (EditText) findViewById(R.id.edt_password);
		agreementBox = (CheckBox) findViewById(R.id.agreementBox);
		loadingOverlay = (RelativeLayout) findViewById(R.id.loadingOverlay);
		findViewById(R.id.btn_login).setOnClickListener(this);

		// The fields are only hidden; setLoading still enables, disables and recolours them.
		if (useOpenIdLogin)
		{
			// no user credentials required
			usernameField.setVisibility(View.GONE);
			passwordField.setVisibility(View.GONE);
		}

		String tosString = getString(R.string.licence_agreement);
		String privacyPolicyString = getString(R.string.setting_privacypolicy);
		String agreementString = String
				.format(getString(R.string.agreement_text), tosString, privacyPolicyString);

		// Offsets are found by searching the formatted text, because the placeholders in the
		// format string move the terms. If the terms of use start at index 12 and are 5 characters
		// long, the span covers 12 to 17.
		int tosStart = agreementString.indexOf(tosString);
		int privacyPolicyStart = agreementString.indexOf(privacyPolicyString);

		Spannable text = new SpannableString(agreementString);
		// Each term gets a colour span and an underline span over the same range, so it looks like
		// a link inside the single button.
		text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.universityBaseColor)),
				tosStart, tosStart + tosString.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		text.setSpan(new UnderlineSpan(), tosStart, tosStart + tosString.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		text.setSpan(
				new ForegroundColorSpan(getResources().getColor(R.color.universityBaseColor)),
				privacyPolicyStart, privacyPolicyStart + privacyPolicyString.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		text.setSpan(new UnderlineSpan(), privacyPolicyStart,
				privacyPolicyStart + privacyPolicyString.length(),
				Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

		agreementButton = (Button) findViewById(R.id.agreementButton);
		agreementButton.setText(text);
		// Clears the button's default text transformation, such as all caps, so the text is shown
		// as set and keeps its spans.
		agreementButton.setTransformationMethod(null);
		agreementButton.setOnClickListener(this);

		agreementBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Any toggle clears the error highlight, whether the box is now checked or not.
				agreementBox.setBackgroundColor(Color.WHITE);

			}
		});

		// tapping the logo five times within short intervals opens the feedback mail with logs
		findViewById(R.id.img_logo).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Only ACTION_DOWN counts as a tap. Taps at 0, 1, 2, 3 and 4 seconds give counts 1
				// to 5 and fire on the fifth. A gap over 3000 ms starts again at 1.
				if (event.getAction() == MotionEvent.ACTION_DOWN)
				{
					long time = System.currentTimeMillis();

					if (lastLogoTapTime != 0 && time - lastLogoTapTime <= 3000)
						logoTapCount++;
					else
						logoTapCount = 1;

					lastLogoTapTime = time;

					if (logoTapCount >= 5)
					{
						// Both values are reset so that a sixth tap starts a new run instead of
						// firing again.
						lastLogoTapTime = 0;
						logoTapCount = 0;
						requestFeedbackWithLogs();
					}

					// Returning true consumes the down event, so this view keeps receiving the
					// rest of the gesture.
					return true;
				}
				return false;
			}
		});
	}

	@Override
	public void onBackPressed()
	{
		// Sends the whole task to the background instead of returning to whatever lies below the
		// login screen.
		moveTaskToBack(true);
	}

	@Override
	public void onPause() {
		super.onPause();

		// This pairs with the registration in onResume. Broadcasts sent while the screen is paused
		// are not delivered here.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(responseReceiver);
	}

	@Override
	public void onResume() {
		super.onResume();

		// One receiver handles all three actions and tells them apart by the requestType extra,
		// not by the action.
		LocalBroadcastManager.getInstance(this).registerReceiver(responseReceiver,
				new IntentFilter("STARTPAGE_DISPATCH"));
		LocalBroadcastManager.getInstance(this).registerReceiver(responseReceiver,
				new IntentFilter("LOGINCHECK"));
		LocalBroadcastManager.getInstance(this).registerReceiver(responseReceiver,
				new IntentFilter("GETPERSONTYPE"));
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Request code 0 matches the requestPermissions call in requestFeedbackWithLogs.
		if (requestCode == 0)
		{
			// The report is written only after the grant, then the mail is sent with the
			// attachment. A denial sends no mail.
			if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				DiagnosticLog.getInstance().writeDiagnosticReport();
				sendFeedbackMail(true);
				return;
			}
			showErrorDialog(getString(R.string.alert_read_write_permissions_required));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == RC_AUTH)
		{
			// Both objects are read from the same result intent; normally one of them is null.
			handleAuthorizationResponse(
					requestCode,
					AuthorizationResponse.fromIntent(data),
					AuthorizationException.fromIntent(data));
		}
	}

	private void handleAuthorizationResponse(int requestCode, final AuthorizationResponse response,
			final AuthorizationException exception)
	{
		String errorMessage;
		// exchange authorization code for access and refresh tokens
		if (null != exception)
		{
			setLoading(false);
			errorMessage = "AuthorizationException during identity server login: " + exception;
		}
		else if (null != response && null != response.authorizationCode)
		{
			if (requestCode == RC_AUTH)
			{
				// Records the authorization response in the stored state before the code is
				// exchanged.
				authStateManager.updateAfterAuthorization(response, exception);
				final AuthorizationService.TokenResponseCallback tokenResponseCallback =
						new AuthorizationService.TokenResponseCallback() {
							@Override
							public void onTokenRequestCompleted(final TokenResponse tokenResponse,
									final AuthorizationException ex) {
								if (tokenResponse != null && ex == null)
								{
									authStateManager.updateAfterTokenResponse(tokenResponse, ex);

									final AdministrationService<UserContext> userContextService =
											new AdministrationService<>(UserContext.class);

									final ListCallback<UserContext> userContextCallback =
											new ListCallback<UserContext>() {
												@Override
												public void onResultList(List<UserContext> userContexts, String error)
												{
													// A null or empty list is treated like an error,
													// because an actorId is needed to continue.
													if (error != null || userContexts == null || userContexts.size() == 0)
													{
														setLoading(false);
														Log.e(TAG, "Error requesting UserContext from AdministrationService. Error: " + error);
														showErrorDialog(getString(R.string.alert_unexpected_end_of_stream));
														return;
													}
													// Only the first UserContext is used, and its UserId
													// becomes the stored actorId.
													long actorId = userContexts.get(0).UserId;
													preferences.edit().putLong("actorId", actorId).apply();
													// The OpenID path joins the broadcast chain at
													// LOGINCHECK and skips STARTPAGE_DISPATCH.
													new LoginCheckRequest().sendRequest();
												}
											};

									userContextService.fetchList(
											"UserContext",
											userContextCallback);
								}
								else
								{
									setLoading(false);
									Log.e(TAG, "Token exchange request failed. Exception: " + ex);
									showErrorDialog(getString(R.string.alert_unexpected_end_of_stream));
								}
							}
						};
				// Taken here too: a screen recreated while the browser was open has no authService yet.
				authService = CampusNetApplication.getAuthorizationService();
				// The exchange request carries the authorization code and the PKCE code verifier
				// from the original request.
				authService.performTokenRequest(
						response.createTokenExchangeRequest(),
						tokenResponseCallback);
			}
			// Loading stays on here; the token and UserContext callbacks either continue the chain
			// or clear it through their errors.
			return;
		}
		else
		{
			setLoading(false);
			errorMessage = "Response empty for unknown reasons and/or not authorizationCode received.";
		}

		Log.e(TAG, errorMessage);
		showErrorDialog(getString(R.string.alert_unexpected_end_of_stream));
	}

	/**
	 * Creates the authorization request and call to identity server auth activity
	 */
	private void startAuthorizationRequest(int requestCode, boolean forceRelogin, AuthorizationServiceConfiguration identityServerConfiguration)
	{
		//include PKCE
		String codeVerifier = CodeVerifierUtil.generateRandomCodeVerifier();

		// The PKCE verifier is attached here and later reused for the token exchange. The query
		// response mode returns the code in the redirect URI's query string. The offline_access
		// scope asks for a refresh token.
		AuthorizationRequest.Builder authRequestBuilder =
				new AuthorizationRequest.Builder(
						identityServerConfiguration,
						"MobileApp",
						ResponseTypeValues.CODE,
						Uri.parse("de.dorsatro.campusnet.tuda:/oauth2redirect"))
						.setScope("openid DSF profile offline_access")
						.setResponseMode("query")
						.setCodeVerifier(codeVerifier);

		AuthorizationRequest authRequest = authRequestBuilder.build();

		// Stored in the field so the service used here is also available to the later token
		// request.
		authService = CampusNetApplication.getAuthorizationService();
		Intent authIntent = authService.getAuthorizationRequestIntent(authRequest);
		// The result comes back through onActivityResult with this request code.
		startActivityForResult(authIntent, requestCode);
	}

	/**
	 * The login button is not disabled here. It stays clickable, and onLoginClicked checks the
	 * loading flag instead.
	 */
	private void setLoading(boolean loading) {
		this.loading = loading;
		if (loading)
		{
			// Starting a request clears every error highlight, so stale red marks do not stay
			// behind the overlay.
			loadingOverlay.setVisibility(View.VISIBLE);
			usernameField.setBackgroundColor(Color.WHITE);
			passwordField.setBackgroundColor(Color.WHITE);
			agreementBox.setBackgroundColor(Color.WHITE);
		}
		else
			loadingOverlay.setVisibility(View.GONE);

		usernameField.setEnabled(!loading);
		passwordField.setEnabled(!loading);
		agreementBox.setEnabled(!loading);
		agreementButton.setEnabled(!loading);
	}

	public void requestFeedbackWithLogs() {
		// On Android 13 and above the storage permission is treated as present, and the report is
		// written without asking.
		boolean hasStoragePermission =
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ContextCompat.checkSelfPermission(
						this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;

		if (!hasStoragePermission)
		{
			// Yes asks for the permission, and onRequestPermissionsResult then writes the report.
			// No sends the mail without an attachment.
			DialogInterface.OnClickListener logDialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which)
					{
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(
									activity,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									0);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							sendFeedbackMail(false);
							break;
					}
				}
			};

			new AlertDialog.Builder(this, R.style.AlertDialog)
					.setMessage(getResources().getString(R.string.alert_feedback_attachment_question))
					.setPositiveButton(getResources().getString(R.string.confirm_yes),
							logDialogClickListener).setNegativeButton(getResources().getString(R.string.confirm_no),
							logDialogClickListener).show();
		}
		else
		{
			// The report is written before the mail intent is built, so the attachment points to a
			// fresh file.
			DiagnosticLog.getInstance().writeDiagnosticReport();
			sendFeedbackMail(true);
		}
	}

	/**
	 * Builds a mail intent to the feedback address. The subject joins the feedback label and the
	 * app name, followed by " - Android".
	 */
	private void sendFeedbackMail(final boolean shouldAddLogfile) {
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { getResources().getString(R.string.feedback_mail_address) });
		emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.setting_feedback) + ": " + getString(R.string.app_name) + " - Android");

		if (shouldAddLogfile)
		{
			Uri fileUri = null;
			// Log-File as attachment
			File logfile = new File(DiagnosticLog.getReportPath());

			// From Android N on, passing a file URI to another app throws FileUriExposedException,
			// so a content URI from the FileProvider is used instead.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
				fileUri = Uri.fromFile(logfile);
			else
			{
				// getUriForFile() erzeugt aus dieser Datei eine Uri.
				fileUri = FileProvider.getUriForFile(
						getApplicationContext(), GenericFileProvider.authority,
						logfile);
				// der Empfänger muss die Uri auflösen können, sodass man dem zu startenden Intent das temporäre Leserecht geben muss
				emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}

			emailIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
		}

		// Any failure to start the intent, such as no app handling it, shows the address so the
		// user can write by hand.
		try {
			startActivity(emailIntent);
		} catch (Exception ex) {
			// Keine mail Anwendung
			showErrorDialog(getString(R.string.feedback_mail_not_configured) + " " + getString(R.string.feedback_mail_address));
		}
	}

	private void showErrorDialog(CharSequence text) {
		// Every error dialog first ends loading, so callers on any failure path do not need to
		// re-enable the form themselves.
		setLoading(false);
		final AlertDialog dialog = new AlertDialog.Builder(this, R.style.AlertDialog).create();
		dialog.setMessage(text);
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ok",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialog.show();
	}

	/**
	 * Moves each step of the login chain forward. Success sends the next request or finishes the
	 * screen. Failure shows the server message and then falls through to the preference reset at
	 * the end.
	 */
	private BroadcastReceiver responseReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getStringExtra("requestType").equals("STARTPAGE_DISPATCH")) {
				if (intent.getBooleanExtra("success", false)) {
					new LoginCheckRequest().sendRequest();
					return;
				} else
				{
					setLoading(false);
					String errorMsg = intent.getStringExtra("errorMessage");
					// Only the default branch exists, so every error code shows the message from
					// the broadcast.
					switch ((RequestException.ErrorCode) intent.getSerializableExtra("errorCode"))
					{
					default:
						showErrorDialog(errorMsg);
						break;
					}

				}
			} else if (intent.getStringExtra("requestType").equals("LOGINCHECK")) {
				if (intent.getBooleanExtra("success", false)) {
					new PersonTypeRequest().sendRequest();
					return;
				} else
				{
					setLoading(false);
					String errorMsg = intent.getStringExtra("errorMessage");
					switch ((RequestException.ErrorCode) intent.getSerializableExtra("errorCode"))
					{
					default:
						showErrorDialog(errorMsg);
						break;

					}
				}

			} else if (intent.getStringExtra("requestType").equals("GETPERSONTYPE")) {
				// Loading ends before either branch, because this is the last step of the chain.
				setLoading(false);
				if (intent.getBooleanExtra("success", false)) {
					final ArrayList<String> roles = (ArrayList<String>) intent
							.getSerializableExtra("response");
					// Exactly one role is stored without asking. Any other count goes to the
					// chooser dialog.
					if (roles.size() == 1)
					{
						// choose role automatic
						preferences.edit().putString("Last_Accepted_Agreements", "2019-06-18")
								.apply();
						// actorType and the agreement marker are written, then finish() closes the
						// login screen.
						preferences.edit().putString("actorType", roles.get(0)).apply();
						finish();
					} else
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this, R.style.AlertDialog);
						builder.setTitle(getString(R.string.login_role_selection));
						CharSequence[] items = new CharSequence[roles.size()];
						for (int i = 0; i < roles.size(); i++)
						{
							// map role names to localized strings where available
							int id = getResources().getIdentifier(
									"role_" + roles.get(i),
									"string",
									getPackageName());
							if (id != 0)
								items[i] = getString(id);
							else
								items[i] = roles.get(i);
						}
						builder.setItems(items, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								preferences.edit()
										.putString("Last_Accepted_Agreements", "2019-06-18")
										.apply();
								// which is the position in items, and items was filled in the same
								// order as roles, so the index picks the matching raw role name.
								preferences.edit().putString("actorType", roles.get(which)).apply();
								finish();
							}
						});
						builder.show();
					}
					// Returning here keeps the preferences written above from being cleared by the
					// reset at the end of onReceive.
					return;
				} else
				{
					String errorMsg = intent.getStringExtra("errorMessage");
					switch ((RequestException.ErrorCode)intent.getSerializableExtra("errorCode"))
					{
					// Logs the actorType currently stored, with a fixed placeholder if none is
					// set, before the dialog names the feedback address.
					case InvalidActorType:
						DiagnosticLog.logInfoDetail(TAG, "Unsupported ActorType :: " + preferences.getString("actorType", "NO_VALUE_FOUND"));
						showErrorDialog(String.format(getString(R.string.alert_unsupported_actortype), getString(R.string.feedback_mail_address)));
						break;
					default:
						showErrorDialog(errorMsg);
						break;
					}
				}

			} else
			{
				// Broadcasts of any other request type return here and leave the preferences
				// untouched.
				return;
			}
			// a failed request discards the stored preferences, except the server chosen in server
			// configuration, which the next attempt needs
			String cnurl = preferences.getString("cnurl", "");
			String cnkey = preferences.getString("cnkey", "");
			preferences.edit().clear().putString("cnurl", cnurl).putString("cnkey", cnkey).apply();
		}
	};

	private static final String TAG = "LoginActivity";
}
