package de.dorsatro.campusnet.activities;

import android.content.res.Resources;

import de.dorsatro.campusnet.CampusNetApplication;
import de.dorsatro.campusnet.tuda.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The app as shipped, but with an empty identityServerURL so that LOGINCHECK takes the
 * credentials path, and with the bools a test sets in {@link #bools}.
 */
public class CredentialsLoginApplication extends CampusNetApplication {
  static final Map<Integer, Boolean> bools = new HashMap<>();

  private Resources resources;

  @Override
  public Resources getResources() {
    if (resources == null) {
      Resources base = super.getResources();
      resources = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
        @Override
        public CharSequence getText(int id) {
          return id == R.string.identityServerURL ? "" : super.getText(id);
        }

        @Override
        public boolean getBoolean(int id) {
          Boolean value = bools.get(id);
          return value != null ? value : super.getBoolean(id);
        }
      };
    }
    return resources;
  }
}
