/*
 * The executor that LocaleSyncTask hands to SecretKeys.syncLocales: it runs each task on the
 * calling thread, which for task 1 is already the worker thread.
 */
package app.asset;

import java.util.concurrent.Executor;

public final class LocaleSyncOptions implements Executor {
    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
