/*
 * The executor that LocaleSyncTask hands to AssetInstaller.installAsset: it runs each task on the
 * calling thread, which for task 1 is already the worker thread.
 */
package app.asset;

import java.util.concurrent.Executor;

public final class DirectExecutor implements Executor {
    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
