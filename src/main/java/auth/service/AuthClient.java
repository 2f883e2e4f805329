package auth.service;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.text.TextUtils;

import api.AuthApi;
import api.AuthOptions;
import connection.ConnectionCallbacks;
import connection.ConnectionFailedListener;
import settings.ClientSettings;

/**
 * Holds the auth options as a Bundle built once at construction; x() hands back this same instance
 * on every call.
 */
public final class AuthClient extends com.google.android.gms.common.internal.c_2
{
    private final Bundle extras;
	
    public AuthClient(Context context, Looper looper, ClientSettings clientSettings, AuthOptions authOptions, 
		ConnectionCallbacks connectionCallbacks, ConnectionFailedListener connectionFailedListener)
    {
        super(context, looper, 16, clientSettings, connectionCallbacks, connectionFailedListener);
        // Null options give an empty Bundle, so a missing AuthOptions never leaves the field null.
        extras = authOptions == null ? new Bundle() : authOptions.toBundle();
    }
	
    @Override
    protected final String B() 
	{
        return "com.google.android.gms.auth.api.internal.IAuthService";
    }
	
    @Override
    protected final String C() 
	{
        return "com.google.android.gms.auth.service.START";
    }
	
    @Override
    public final boolean O() 
	{
        return true;
    }
	
    @Override
    public final int f() 
	{
        return 12451000;
    }
	
    @Override
    public final boolean m() 
	{
		/*
			Requires an account name and at least one scope for the auth API
		*/
		
        ClientSettings clientSettings = f0();
        // Both are required. TextUtils.isEmpty treats null and "" alike, so an empty account name
        // fails just as a missing one does.
        return !TextUtils.isEmpty(clientSettings.getAccountName()) 
			&& !clientSettings.getScopes(AuthApi.API).isEmpty();
    }

    @Override
    protected final IInterface p(IBinder binder) 
	{
        AuthServiceProxy interface_;
        // A null binder yields null, not a proxy around nothing.
        if (binder == null) 
		{
            interface_ = null;
        } 
		else 
		{
            // The descriptor must match the one returned by B(). A binder from the same process
            // may already be an AuthServiceProxy and is reused; any other binder gets wrapped.
            IInterface interface__ = binder.queryLocalInterface("com.google.android.gms.auth.api.internal.IAuthService");
            if (interface__ instanceof AuthServiceProxy) 
			{
                interface_ = (AuthServiceProxy) interface__;
            } 
			else 
			{
                interface_ = new AuthServiceProxy(binder);
            }
        }
        return interface_;
    }

    @Override
    protected final Bundle x() 
	{
        return extras;
    }
}
