package app.background;

import de.dorsatro.campusnet.CampusNetApplication;
import de.dorsatro.campusnet.tuda.R;

/**
 *  Checks whether an identity server URL is configured
 */

public class IdentityServerConfig {
    public static boolean isConfigured() {
        // True only when the identityServerURL resource holds at least one character.
        return CampusNetApplication.getAppContext().getString(R.string.identityServerURL).length() > 0;
    }
}
