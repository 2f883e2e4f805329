package app.network;

import android.content.Context;
import android.content.SharedPreferences;

import de.dorsatro.campusnet.CampusNetApplication;

/**
 * The login values ("username", "password", "sessionid"), kept in the "campusNet" preferences so
 * that they outlive the process; ClearCacheTask wipes them with the other settings.
 */
public class CredentialStore {
  private static CredentialStore instance;

  public static synchronized CredentialStore getInstance() {
    if (instance == null) {
      instance = new CredentialStore();
    }
    return instance;
  }

  private SharedPreferences preferences() {
    return CampusNetApplication.getAppContext().getSharedPreferences("campusNet", Context.MODE_PRIVATE);
  }

  /** Gives "" when the key was never stored. */
  public String get(String key) {
    return preferences().getString(key, "");
  }

  public String getValue(String key) {
    return get(key);
  }

  public void put(String key, String value) {
    preferences().edit().putString(key, value).apply();
  }
}
