/*
 * Callback that delivers a list of results together with a message string.
 */
package app.network;

import java.util.List;

public interface ListCallback<T> {
    void onResultList(List<T> resultList, String message);
}
