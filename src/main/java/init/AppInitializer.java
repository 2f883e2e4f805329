package init;

import android.content.Context;

import app.messages.DatabaseManager;

/**
 * Sets up the app's singletons at start, and again after ClearCacheTask has wiped the app's data.
 */
public class AppInitializer {
  private final Context context;

  public AppInitializer(Context context) {
    this.context = context;
  }

  public void initialize() {
    // Only the first context handed to DatabaseManager builds its helper: make it the application's.
    DatabaseManager.getInstance(context.getApplicationContext());
  }
}
