/*
 * Keeps the running application instance and one lazily built AuthorizationService in static
 * fields, so code without a Context can reach them. On startup it stores the instance, runs app
 * initialization, gives the diagnostic log its context and installs the security provider. A
 * provider failure is only logged, and startup goes on.
 */
package de.dorsatro.campusnet;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.security.ProviderInstaller;

import net.openid.appauth.AuthorizationService;

import init.AppInitializer;

import app.background.DiagnosticLog;

public class CampusNetApplication extends Application {
    
    private static AuthorizationService authorizationService;
    private static CampusNetApplication application;
    
    /**
     * Built on the first call from the application context, so it must not be called before
     * onCreate has set application.
     */
    public static AuthorizationService getAuthorizationService(){
        if(authorizationService == null)
            authorizationService = new AuthorizationService(CampusNetApplication.getAppContext());
        return authorizationService;
    }

    public static Context getAppContext() {
        return application;
    }

    @Override
    public void onCreate() {
        application = this;
        super.onCreate();
        
        new AppInitializer(this).initialize();

        DiagnosticLog.setContext(this);

        // Ensure the Google Play Service provider is installed
        try {
            ProviderInstaller.installIfNeeded(this);
        } catch (Exception e) {
            DiagnosticLog.logSevereDetail("CampusNetApplication", "Error in ProviderInstaller initialization: " + e.getMessage());
        }
    }
}
