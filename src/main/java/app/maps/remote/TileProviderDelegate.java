package app.maps.remote;

import android.os.IInterface;

/**
 * Binder interface of a tile provider.
 */
public interface TileProviderDelegate extends IInterface {
}
