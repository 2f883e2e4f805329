/*
 * Checks the AuthClient settings that the Play services client base reads: which service it binds,
 * the minimum services version, whether sign-in is needed, how a binder becomes a service
 * interface, and the extra request arguments. client() builds the ClientSettings for an account
 * and a scope set and passes listeners that do nothing, so none of these tests needs a connection
 * to be made.
 */
package auth.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import android.view.Gravity;

import com.google.android.gms.auth.api.AuthProxyOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.internal.ClientSettings;

import java.util.Collections;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class AuthClientTest {

    /**
     * The interface descriptor the client must report; a local binder is also registered under it
     * further down.
     */
    private static final String DESCRIPTOR = "com.google.android.gms.auth.api.internal.IAuthService";

    private static final Account ACCOUNT = new Account("student@campus.example", "com.example");

    private static final Set<Scope> SCOPES = Collections.singleton(new Scope("profile"));

    /** Builds the client as a GoogleApi would: client settings for the account and scopes, and the connection listeners. */
    private static AuthClient client(Account account, Set<Scope> scopes) {
        Context context = RuntimeEnvironment.getApplication();
        // Only the account, scopes, gravity, package name and this class's name are set; every
        // other argument is null.
        ClientSettings settings = new ClientSettings(account, scopes, null, Gravity.TOP, null,
                context.getPackageName(), AuthClientTest.class.getName(), null);
        ConnectionCallbacks callbacks = new ConnectionCallbacks() {
            @Override
            public void onConnected(Bundle connectionHint) {
            }

            @Override
            public void onConnectionSuspended(int cause) {
            }
        };
        // The last argument is a listener that ignores whatever it receives.
        return new AuthClient(context, Looper.getMainLooper(), settings, AuthProxyOptions.zza, callbacks, result -> { });
    }

    @Test
    public void clientOfTheAuthService() {
        AuthClient client = client(ACCOUNT, SCOPES);

        assertEquals(DESCRIPTOR, client.getServiceDescriptor());
        assertEquals("com.google.android.gms.auth.service.START", client.getStartServiceAction());
        assertEquals(12451000, client.getMinApkVersion());
        assertTrue(client.requiresSignIn());

        Binder remote = new Binder();
        // A remote binder with no local interface attached is wrapped in a new AuthServiceProxy
        // that keeps that same binder.
        IInterface service = client.createServiceInterface(remote);
        assertTrue(service instanceof AuthServiceProxy);
        assertSame(remote, service.asBinder());
        Binder local = new Binder();
        AuthServiceProxy own = new AuthServiceProxy(local);
        // With the proxy attached under the same descriptor, the client must return that exact
        // object rather than a new wrapper.
        local.attachInterface(own, DESCRIPTOR);
        assertSame(own, client.createServiceInterface(local));
        // A null binder yields a null interface rather than an exception.
        assertNull(client.createServiceInterface(null));

        Bundle extras = client.getGetServiceRequestExtraArgs();
        assertTrue(extras.isEmpty());
        assertSame(extras, client.getGetServiceRequestExtraArgs());
    }

    @Test
    public void signInNeedsAnAccountAndAScope() {
        // Sign-in is required only when there is both an account and at least one scope; a null
        // account or an empty scope set each turns it off.
        assertFalse(client(null, SCOPES).requiresSignIn());
        assertFalse(client(ACCOUNT, Collections.emptySet()).requiresSignIn());
    }
}
