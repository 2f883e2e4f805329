package app.network;

import android.content.Context;

import app.background.IdentityServerConfig;
import de.dorsatro.campusnet.CampusNetApplication;
import de.dorsatro.campusnet.tuda.R;

/**
 * This class is used to translate between an ErrorCode
 * which is used for simple comparisons in our code, and
 * to give developers a quick idea what went wrong and
 * probably what to do about it.
 */
public class RequestException extends Exception {

    /**
     * A simple enum containing all types of errors you
     * might encounter during requests.
     */
    public enum ErrorCode {
        InvalidLoginData,
        InvalidActorType,
        InvalidResponse,
        NewAddressInputRequired,
        Unrecoverable,
        UnknownError,
        TooManyRelogs,
        UnableToParseData,
        UnableToWriteFile,
        NoInternetConnection,
        RequirePasswordChange,
        ReenterPassword,
        ServerUnreachable,
        NoSpaceLeftOnDevice,
        UnexpectedEndOfStream
    }

    /**
     * A corresponding array that holds all the values of
     * the enum above.
     */
    public static final ErrorCode[] errorCodes = ErrorCode.values();

    public final ErrorCode errorCode;
    public String details = "";

    public RequestException(final ErrorCode errorCode) {
        this.errorCode = errorCode;
    }

    public RequestException(final ErrorCode errorCode, final String details) {
        this.errorCode = errorCode;
        this.details = details;
    }

    /**
     * Returns the String identical to the one that will be displayed
     * to the user.
     * @return a String containing the description of the exception and the details
     */
    public String getFullMessage() {
        String res = getDescription();

        if (details.length() > 0) res += " - " + details;

        return res;
    }

    /**
     * Tries to retrieve a string resource with the corresponding description
     * to this error.
     * For error codes without a string resource it returns a fixed message.
     *
     * @return an error string
     */
    public String getDescription() {
        String res;

        Context app = CampusNetApplication.getAppContext();

        switch(errorCode) {
            case InvalidLoginData:
                res = app.getString(R.string.alert_logindata_incorrect);
                break;
            case InvalidActorType:
                return "Invalid Actor Type";
            case InvalidResponse:
                res = app.getString(R.string.alert_invalid_response);
                break;
            case NewAddressInputRequired:
                res = app.getString(R.string.alert_new_address_input_required);
                break;
            case UnknownError:
                res = app.getString(R.string.alert_unknown_error);
                break;
            case NoInternetConnection:
                res = app.getString(R.string.alert_network_connection_problem);
                break;
            case UnableToParseData:
                res = app.getString(R.string.alert_unable_to_parse);
                break;
            case UnexpectedEndOfStream:
                res = app.getString(R.string.alert_unexpected_end_of_stream);
                break;
            case UnableToWriteFile:
                res = app.getString(R.string.alert_unable_to_write_file);
                break;
            case RequirePasswordChange:
                res = app.getString(R.string.alert_password_change_required);
                break;
            case ReenterPassword:
                res = IdentityServerConfig.isConfigured()
                        ? app.getString(R.string.modal_password_text_idsrv) : app.getString(R.string.modal_password_text);
                break;
            case ServerUnreachable:
                res = app.getString(R.string.alert_server_unavailable);
                break;
            case NoSpaceLeftOnDevice:
                res = app.getString(R.string.no_space_left_on_device);
                break;
            default:
                return "Unexpectedly Unbelievably Unknown And Unwanted Error.";
        }

        return res;
    }
}
