package auth.service;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.auth.api.AuthProxy;
import com.google.android.gms.auth.api.AuthProxyOptions;
import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;
import com.google.android.gms.common.internal.ClientSettings;

/**
 * Holds the auth options as a Bundle built once at construction; getGetServiceRequestExtraArgs()
 * hands back this same instance on every call.
 */
public final class AuthClient extends com.google.android.gms.common.internal.GmsClient
{
    private final Bundle extras;
	
    public AuthClient(Context context, Looper looper, ClientSettings clientSettings, AuthProxyOptions authOptions, 
		ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener)
    {
        super(context, looper, 16, clientSettings, connectionCallbacks, connectionFailedListener);
        // Null options give an empty Bundle, so missing AuthProxyOptions never leaves the field null.
        extras = authOptions == null ? new Bundle() : authOptions.zza();
    }
	
    @Override
    protected final String getServiceDescriptor() 
	{
        return "com.google.android.gms.auth.api.internal.IAuthService";
    }
	
    @Override
    protected final String getStartServiceAction() 
	{
        return "com.google.android.gms.auth.service.START";
    }
	
    @Override
    public final boolean usesClientTelemetry() 
	{
        return true;
    }
	
    @Override
    public final int getMinApkVersion() 
	{
        return 12451000;
    }
	
    @Override
    public final boolean requiresSignIn() 
	{
		/*
			Requires an account name and at least one scope for the auth API
		*/
		
        ClientSettings clientSettings = getClientSettings();
        // Both are required. TextUtils.isEmpty treats null and "" alike, so an empty account name
        // fails just as a missing one does.
        return !TextUtils.isEmpty(clientSettings.getAccountName()) 
			&& !clientSettings.getApplicableScopes(AuthProxy.API).isEmpty();
    }

    @Override
    protected final IInterface createServiceInterface(IBinder binder) 
	{
        AuthServiceProxy service;
        // A null binder yields null, not a proxy around nothing.
        if (binder == null) 
		{
            service = null;
        } 
		else 
		{
            // The descriptor must match the one returned by getServiceDescriptor(). A binder from the
            // same process may already be an AuthServiceProxy and is reused; any other binder gets
            // wrapped.
            IInterface local = binder.queryLocalInterface("com.google.android.gms.auth.api.internal.IAuthService");
            if (local instanceof AuthServiceProxy) 
			{
                service = (AuthServiceProxy) local;
            } 
			else 
			{
                service = new AuthServiceProxy(binder);
            }
        }
        return service;
    }

    @Override
    protected final Bundle getGetServiceRequestExtraArgs() 
	{
        return extras;
    }
}
