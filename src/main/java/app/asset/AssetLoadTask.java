/*
 * Carries one result code and payload from an AssetLoader to its callback, so the executor given
 * to dispatch decides which thread delivers it.
 */
package app.asset;

import java.io.Serializable;

public final class AssetLoadTask implements Runnable {
    public final AssetLoader owner;
    public final int code;
    public final Serializable payload;

    public AssetLoadTask(AssetLoader owner, int code, Serializable payload) {
        this.owner = owner;
        this.code = code;
        this.payload = payload;
    }

    @Override
    public final void run() {
        this.owner.callback.onResult(this.code, this.payload);
    }
}
