/*
 * Callback that delivers one result together with a message string.
 */
package app.network;

public interface ItemCallback<T> {
    void onResult(T result, String message);
}
