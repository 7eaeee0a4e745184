/*
 * Receives loader results by code and payload, and compressed-asset notices.
 */
package app.asset;

import java.io.Serializable;

public interface AssetLoadCallback {
    void onResult(int code, Serializable payload);
    void onCompressedAsset();
}
