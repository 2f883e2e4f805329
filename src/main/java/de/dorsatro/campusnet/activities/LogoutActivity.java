package de.dorsatro.campusnet.activities;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import de.dorsatro.campusnet.CampusNetApplication;
import de.dorsatro.campusnet.tuda.R;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.EndSessionRequest;

import app.network.AuthStateManager;

import app.background.ClearCacheTask;
import app.background.IdentityServerConfig;
import app.background.ClearCacheCallback;

import app.state.AppState;

/**
 * Clears cached data, then returns to the login screen. The identity-server session is ended only
 * when one is configured.
 */
public class LogoutActivity extends Activity implements ClearCacheCallback {

	private AuthState authState;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_logout);

		// Read before ClearCacheTask starts; endSession uses this reference.
		authState = AuthStateManager.getInstance(this).getAuthState();

		AppState.isLogoutPending = false;
		new ClearCacheTask(this, this).execute();
	}

	@Override
	public void onComplete()
	{
		// Server configuration opens the login screen itself, so only one of the two is started.
		if (getResources().getBoolean(R.bool.isServerConfigurationAllowed)) {
			Intent toServerConfig = new Intent(this, ServerConfigurationActivity.class);
			startActivity(toServerConfig);
		} else {
			Intent toLogin = new Intent(this, LoginActivity.class);
			// Brings up the login screen at the top of a task, with any activities above it cleared.
			toLogin.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(toLogin);
		}
		if(IdentityServerConfig.isConfigured())
			endSession();
		// The dashboard below it shows once the user has logged in again.
		finish();
	}

	@Override
	public void onBackPressed() {
		// do not allow back-pressed
	}

	public void endSession() {
		// Without authorization there is no session to end, so no request is sent.
		if (!authState.isAuthorized())
		{
			Log.w("LogoutActivity", "Current user is not authorized, so logout is not necessary.");
			return;
		}

		String idTokenHint =  authState.getIdToken();
		AuthorizationServiceConfiguration authorizationServiceConfiguration = authState.getAuthorizationServiceConfiguration();

		EndSessionRequest logoutRequest = new EndSessionRequest.Builder(
				authorizationServiceConfiguration)
				.setIdTokenHint(idTokenHint)
				.setPostLogoutRedirectUri(Uri.parse("de.dorsatro.campusnet.tuda:/oauth2redirect"))
				.build();

		// The mutability flag is required for PendingIntents from Android 12 on. When the
		// end-session flow completes, the screen that onComplete opened comes back to the top.
		Intent afterLogout = new Intent(this, getResources().getBoolean(R.bool.isServerConfigurationAllowed) ? ServerConfigurationActivity.class : LoginActivity.class);
		afterLogout.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		CampusNetApplication.getAuthorizationService().performEndSessionRequest(logoutRequest, PendingIntent.getActivity(this, 0, afterLogout, PendingIntent.FLAG_MUTABLE));
	}
}
