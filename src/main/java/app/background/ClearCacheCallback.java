package app.background;

/**
 * Told by ClearCacheTask when it has wiped the app's data and set the app up again.
 */
public interface ClearCacheCallback {
    void onComplete();
}
