package app.background;

/**
 * Lets a page of the identity cards screen send the user back to its first page.
 */
public interface MainNavigator {
    void resetToFirstPage();
}
