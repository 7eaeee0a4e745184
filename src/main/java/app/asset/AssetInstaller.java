/*
 * Copies the app's asset into the app's own storage through an AssetLoader and reports each outcome
 * to the callback through AssetLoader.dispatch. keyApi29 and keyApi31 are plain tags naming the asset
 * format for API 29-30 and 31-34; nothing is encrypted with them and nothing is decoded.
 */
package app.asset;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Executor;

public final class AssetInstaller {
    public static final byte[] keyApi29 = {29};
    public static final byte[] keyApi31 = {31};

    /** Result codes handed to the callback. */
    private static final int RESULT_COPIED = 0;
    private static final int RESULT_UNSUPPORTED_SDK = 1;
    private static final int RESULT_MISSING_ASSET = 2;
    private static final int RESULT_IO_ERROR = 3;

    private static final String ASSET = "bloqueiachip.dat";

    /** Logs each result. */
    public static final AssetLoadCallback logCallback = new AssetLoadCallback() {
        @Override
        public void onResult(int code, Serializable payload) {
            Log.i("AssetInstaller", "asset result " + code + ": " + payload);
        }

        @Override
        public void onCompressedAsset() {
            Log.w("AssetInstaller", "asset " + ASSET + " is stored compressed");
        }
    };

    private AssetInstaller() {
    }

    /**
     * Copies the asset into the app's files folder. An existing copy is kept unless force is set.
     */
    public static void installAsset(Context context, Executor executor, AssetLoadCallback callback, boolean force) {
        AssetManager assets = context.getAssets();
        AssetLoader loader = new AssetLoader(assets, executor, callback, ASSET, new File(context.getFilesDir(), ASSET));
        if (loader.sdkKey == null) {
            loader.dispatch(RESULT_UNSUPPORTED_SDK, Build.VERSION.SDK_INT);
            return;
        }
        try {
            FileInputStream in = loader.openAsset(assets, loader.assetPath);
            if (in == null) {
                loader.dispatch(RESULT_MISSING_ASSET, loader.assetPath);
                return;
            }
            try (in) {
                if (force || !loader.cacheFile.exists()) {
                    Files.copy(in, loader.cacheFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            loader.dispatch(RESULT_COPIED, loader.cacheFile.getPath());
        } catch (IOException e) {
            loader.dispatch(RESULT_IO_ERROR, e);
        }
    }
}
