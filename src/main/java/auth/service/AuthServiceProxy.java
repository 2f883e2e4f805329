package auth.service;

import android.os.IBinder;

import app.binder.BinderProxy;

/**
 * Client side of the auth service's binder interface, IAuthService.
 */
public final class AuthServiceProxy extends BinderProxy {

    AuthServiceProxy(IBinder binder) {
        super(binder, "com.google.android.gms.auth.api.internal.IAuthService");
    }
}
