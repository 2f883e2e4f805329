/*
 * Obtains a server session id, either by posting the stored username and decrypted password or,
 * when an identity server is configured, by posting a freshly refreshed access token. sendRequest
 * picks the path from useIdentityServer, and both paths end in sendLoginRequest. parseResponse
 * reads the session id from the REFRESH response header and stores it in CredentialStore. A failed
 * token refresh either sets a pending logout and reopens the dashboard, or reports
 * ServerUnreachable through RequestManager.
 */
package app.network;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import app.background.DiagnosticLog;
import app.background.IdentityServerConfig;
import app.state.AppState;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import de.dorsatro.campusnet.CampusNetApplication;
import de.dorsatro.campusnet.activities.DashboardActivity;
import de.dorsatro.campusnet.tuda.R;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginCheckRequest
		extends CampusNetRequest {
	/**
	 * Read once when the object is built, so sendRequest and parseResponse of one instance always
	 * see the same mode.
	 */
	private final boolean useIdentityServer = IdentityServerConfig.isConfigured();

	public LoginCheckRequest() {
		super("LOGINCHECK");
	}

	private void sendLoginRequest(
			int requestMethod,
			HashMap<String, String> params,
			String url
	) {
		CampusNetVolleyRequest request = new CampusNetVolleyRequest(
				requestMethod,
				params,
				this,
				url);

		RequestManager.getInstance().submitRequest(request, this);
	}

	private void loginWithLegacy(
			String appName,
			String url
	) {
		DiagnosticLog.logFineDetail("Request", "Using legacy login");

		String username = CredentialStore.getInstance().get("username");

		// The passphrase is the package name, a |, and the username, so it must match the
		// passphrase used when this password was stored.
		PasswordCipher cipher = new PasswordCipher(
				CampusNetApplication.getAppContext().getPackageName() +
				"|" +
				username);

		//Decrypt the Password
		String password = cipher.decrypt(CredentialStore.getInstance().get("password").getBytes());

		HashMap<String, String> arguments = new HashMap<>();

		arguments.put("APPNAME", appName);
		arguments.put("PRGNAME", "LOGINCHECK");

		arguments.put("usrname", username);
		arguments.put("pass", password);
		arguments.put("ARGUMENTS", "clino,usrname,pass,menuno,persno,browser,platform");
		arguments.put("clino", "000000000000001");
		arguments.put("menuno", "002298");
		arguments.put("persno", "00000000");
		arguments.put("platform", "");

		sendLoginRequest(Request.Method.POST, arguments, url);
	}


	private void loginWithIdentityServer(
			final String appName,
			final String url
	) {
		DiagnosticLog.logFineDetail("Request", "Using IdentityServer for login");

		final AuthState authState = AuthStateManager
				.getInstance(this.appContext)
				.getAuthState();

		authState.performActionWithFreshTokens(
				CampusNetApplication.getAuthorizationService(),
				new AuthState.AuthStateAction() {
					@Override
					public void execute(
							final String accessToken,
							final String idToken,
							final AuthorizationException ex
					) {
						// Saved before the error check so the auth state is persisted whether or
						// not the refresh succeeded.
						AuthStateManager
								.getInstance(appContext)
								.saveAuthState(authState);

						if (ex != null) {
							Log.e("CNRequestLogin", "Unable to get fresh tokens. Exception: " + ex);

							// the tokens can't be refreshed, so the session is over
							if (ex.code == AuthorizationException.TokenRequestErrors.INVALID_GRANT.code) {
								AppState.isLogoutPending = true;

								final Intent intent = new Intent(
										appContext,
										DashboardActivity.class);

								// NEW_TASK is needed because appContext is not an Activity;
								// CLEAR_TOP drops any activities above an existing dashboard.
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

								appContext.startActivity(intent);
							} else {
								// Routed through handleError so that listeners get a failed
								// LOGINCHECK broadcast, since no request is sent on this path.
								RequestManager.getInstance().handleError(LoginCheckRequest.this, new VolleyError(new RequestException(
										RequestException.ErrorCode.ServerUnreachable, "Unable to get fresh tokens. Exception: " + ex)));
							}

							return;
						}

						HashMap<String, String> arguments = new HashMap<>();
						arguments.put("APPNAME", appName);
						arguments.put("PRGNAME", "LOGINCHECK");
						// In this mode the access token takes the place of the username and
						// password.
						arguments.put("ARGUMENTS", "-N" + "000000000000001" + ",ids_mode");
						arguments.put("ids_mode", "M");
						arguments.put("access_token", accessToken);

						sendLoginRequest(Request.Method.POST, arguments, url);
				}
			});
	}

	@Override
	public Object parseResponse(Map<String, String> headers, String response) throws RequestException {
		if (headers != null && headers.containsKey("REFRESH")) {
			String refresh = headers.get("REFRESH");

			// the session id follows "ARGUMENTS=-N" in the REFRESH header
			Pattern pattern = Pattern.compile("ARGUMENTS=-N(.*?),");
			// The non-greedy group stops at the first comma, so a header containing
			// ARGUMENTS=-Nabc,-N0 yields abc.
			Matcher matcher = pattern.matcher(refresh);

			if (matcher.find()) {
				SharedPreferences.Editor editor = preferences.edit();

				CredentialStore.getInstance().put("sessionid", matcher.group(1));

				editor.putBoolean("passwordChangeRequired", false);
				editor.putBoolean("passwordChangeInProgress", false);

				editor.apply();

				if (useIdentityServer) {
					// placeholder credentials in IdentityServer mode
					CredentialStore.getInstance().put("username", "idSrvMode");
					CredentialStore.getInstance().put("password", "idSrvMode");
				}

				return matcher.group(1);
			}
		}

		// Reached when headers are null, REFRESH is missing, or the pattern finds no match. For
		// LOGINCHECK, RequestManager resends on InvalidLoginData only when accessDenied is set;
		// otherwise it clears the pending requests and ends the relog.
		throw new RequestException(RequestException.ErrorCode.InvalidLoginData, "Unable to extract session id.");
	}

	@Override
	public void sendRequest() {
		DiagnosticLog.logFineDetail("Request", "Sending request for LOGINCHECK");

		String appname = CampusNetApplication
				.getAppContext()
				.getString(R.string.campusNetClassicAppName);

		// Both login paths post to the base URL, not to a URL built from encrypted arguments.
		String url = CampusNetVolleyRequest.getBaseUrl();

		if (useIdentityServer) {
			loginWithIdentityServer(appname, url);
		} else {
			loginWithLegacy(appname, url);
		}
	}
}
