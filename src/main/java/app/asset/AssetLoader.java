/*
 * Holds the executor, callback and file locations for loading assets and picks a key by Android
 * SDK level. It opens asset files and hands results to the callback through AssetLoadTask on the
 * executor.
 */
package app.asset;

import android.content.res.AssetManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.concurrent.Executor;

public final class AssetLoader {
    public final Executor executor;
    public final AssetLoadCallback callback;
    public final String assetPath;
    public final File cacheFile;
    /**
     * Null on SDK levels below 29 or above 34, because no switch case matches and the initial null
     * stays.
     */
    public final byte[] sdkKey;
    public byte[] cipherKey;
    public boolean initialized = false;
    public FileEntry[] fileEntries;

    public AssetLoader(AssetManager assetManager, Executor executor, AssetLoadCallback callback, String assetPath, File cacheFile) {
        this.executor = executor;
        this.callback = callback;
        this.assetPath = assetPath;
        this.cacheFile = cacheFile;
        byte[] key = null;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            switch (Build.VERSION.SDK_INT) {
                case Build.VERSION_CODES.Q:
                case Build.VERSION_CODES.R:
                    key = AssetInstaller.keyApi29;
                    break;
                case Build.VERSION_CODES.S:
                case Build.VERSION_CODES.S_V2:
                case Build.VERSION_CODES.TIRAMISU:
                case Build.VERSION_CODES.UPSIDE_DOWN_CAKE:
                    key = AssetInstaller.keyApi31;
                    break;
            }
        }
        this.sdkKey = key;
    }

    /**
     * Returns null instead of throwing when the asset cannot be opened as a file descriptor.
     * openFd fails this way for assets stored compressed in the APK, and a message containing
     * "compressed" is first reported to the callback.
     */
    public final FileInputStream openAsset(AssetManager assetManager, String path) throws IOException {
        try {
            return assetManager.openFd(path).createInputStream();
        } catch (FileNotFoundException e) {
            String message = e.getMessage();
            if (message != null && message.contains("compressed")) {
                callback.onCompressedAsset();
            }
            return null;
        }
    }

    public final void dispatch(int code, Serializable payload) {
        executor.execute(new AssetLoadTask(this, code, payload));
    }
}
