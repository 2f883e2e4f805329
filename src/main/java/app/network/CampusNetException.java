/*
 * Carries a failure kind from the network layer and turns it into user-facing text.
 * getLocalizedMessage picks a string resource per ErrorType, using the context held by
 * DataSyncManager, and appends the optional detail message only for unknown, parse and file-write
 * errors.
 */
package app.network;

import android.content.Context;

import de.dorsatro.campusnet.tuda.R;

public class CampusNetException extends Exception {
  public enum ErrorType {
    InvalidLoginData, InvalidResponse, NoInternetConnection, UnknownError, UnableToParseData,
    UnableToWriteFile, ServerUnavailable, NoSpaceLeftOnDevice, PasswordChangeRequired
  }

  public final ErrorType type;
  /**
   * Defaults to empty so the length checks in getLocalizedMessage also work after the one-argument
   * constructor.
   */
  private String message = "";

  public CampusNetException(final ErrorType errorType) {
    type = errorType;
  }

  public CampusNetException(final ErrorType errorType, final String message) {
    type = errorType;
    this.message = message;
  }

  @Override
  public String getLocalizedMessage() {
    final Context context = DataSyncManager.getInstance().context;

    int messageId;

    switch (type) {
      case InvalidLoginData: messageId = R.string.alert_logindata_incorrect; break;
      case InvalidResponse: messageId = R.string.alert_invalid_response; break;
      case NoInternetConnection: messageId = R.string.alert_network_connection_problem; break;

      // For these three kinds a non-empty detail is appended after a dash. For example,
      // UnknownError with detail "timeout" yields the unknown-error text followed by " - timeout".
      // With no detail, only the resource text is returned.
      case UnknownError: return message.length() > 0
        ? context.getString(R.string.alert_unknown_error) + " - " + message
        : context.getString(R.string.alert_unknown_error);

      case UnableToParseData: return message.length() > 0
        ? context.getString(R.string.alert_unable_to_parse) + " - " + message
        : context.getString(R.string.alert_unable_to_parse);

      case UnableToWriteFile: return message.length() > 0
        ? context.getString(R.string.alert_unable_to_write_file) + " - " + message
        : context.getString(R.string.alert_unable_to_write_file);

      case ServerUnavailable: messageId = R.string.alert_server_unavailable; break;
      case NoSpaceLeftOnDevice: messageId = R.string.no_space_left_on_device; break;
      case PasswordChangeRequired: messageId = R.string.alert_password_change_required; break;

      // Every current enum value has a case above, so this branch runs only if a value is added
      // without one.
      default:
        return "Unexpectedly unbelievably unknown and unwanted error.";
    }

    return context.getString(messageId);
  }
}
