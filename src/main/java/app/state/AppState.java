package app.state;

/**
 * Flags that one screen or request sets and another reads later in the same process.
 */
public class AppState {
  /** Set when the user must be logged out (logout chosen, terms declined, sign-in expired); reset by LogoutActivity. */
  public static boolean isLogoutPending;
  public static boolean dishesChanged;
  public static boolean messagesChanged;
  public static boolean materialsChanged;
}
