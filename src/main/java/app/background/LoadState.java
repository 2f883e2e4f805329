package app.background;

/**
 * Load flags for one item: its index among total and the maxCount limit. cached is fixed at
 * construction, while requested and completed start false and change only through their setters.
 */
public class LoadState {
    public final int index;
    public final int total;
    public final int maxCount;
    public boolean isRequested()
    {
        return requested;
    }
    public boolean isCompleted()
    {
        return completed;
    }
    public boolean isCached()
    {
        return cached;
    }

    public void setCompleted(boolean value)
    {
        completed = value;
    }

    public void setRequested(boolean value)
    {
        requested = value;
    }

    private boolean requested;
    private boolean completed;
    private boolean cached;

    public LoadState(boolean hasCached , int itemIndex, int totalCount, int maxItemCount)
    {
        index = itemIndex;
        total = totalCount;
        maxCount = maxItemCount;
        requested = false;
        completed = false;
        cached = hasCached;
    }
}
