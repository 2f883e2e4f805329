package app.background;

/**
 * Generic Progress Listener for use in async calls
 *
 */

public interface ProgressListener {
    void onLoadingChanged(boolean isLoading);

    /**
     * Progress is reported as progressCurrent out of progressMax.
     */
    void onProgressUpdate(int progressCurrent, int progressMax, int progressAction);
}
