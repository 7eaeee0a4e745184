/*
 * Runs one of three locale jobs chosen by taskId. Task 0 only hands task 1 to a fresh
 * single-thread executor, and task 1 runs AssetInstaller.installAsset. Any other id restores stored app
 * locales on Android 13 and later. It reads the current per-app locales through the first live
 * AppLocalesStore and writes the stored tags when none are set. It then enables the
 * AppLocalesMetadataHolderService component, and AppLocalesStore.synced is set at the end in every
 * case.
 */
package app.asset;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.LocaleList;

import androidx.core.app.AppLocalesStorageHelper;

import delegate.AppContextHolder;
import delegate.AppLocalesStore;
import delegate.LocaleManagerCalls;

import localelist.LocaleListHolder;
import localelist.LocaleListWrapper;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class LocaleSyncTask implements Runnable {
    public final int taskId;
    public final Context context;

    public LocaleSyncTask(Context context, int taskId) {
        this.taskId = taskId;
        this.context = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (taskId) {
            case 0:
                // Core size 0 and maximum 1 give at most one worker thread, which the pool may let
                // exit once its queue is empty, so task 1 runs off the calling thread.
                new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>())
                        .execute(new LocaleSyncTask(context, 1));
                return;
            case 1:
                AssetInstaller.installAsset(context, new DirectExecutor(), AssetInstaller.logCallback, false);
                return;
            default: {
                int sdkInt = Build.VERSION.SDK_INT;
                if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                    ComponentName componentName = new ComponentName(context, "androidx.appcompat.app.AppLocalesMetadataHolderService");
                    PackageManager packageManager = context.getPackageManager();
                    // State 1 is COMPONENT_ENABLED_STATE_ENABLED; any other state, including the
                    // default, lets the restore run.
                    if (packageManager.getComponentEnabledSetting(componentName)
                            != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
                        LocaleListHolder currentLocales;
                        if (sdkInt >= Build.VERSION_CODES.TIRAMISU) {
                            // Use the locale service of the first live delegate that still has a context
                            Object localeManager = null;
                            Iterator<WeakReference<AppLocalesStore>> iterator = AppLocalesStore.instances.iterator();
                            while (iterator.hasNext()) {
                                // Dead weak references and delegates without a context are
                                // skipped, and the loop stops at the first usable one.
                                AppLocalesStore delegate = iterator.next().get();
                                if (delegate == null) {
                                    continue;
                                }
                                Context delegateContext = ((AppContextHolder) delegate).context;
                                if (delegateContext == null) {
                                    continue;
                                }
                                localeManager = delegateContext.getSystemService("locale");
                                break;
                            }
                            // With no usable delegate, the current list counts as empty, so the
                            // stored tags get applied below.
                            if (localeManager != null) {
                                LocaleList list = LocaleManagerCalls.getApplicationLocales(localeManager);
                                currentLocales = new LocaleListHolder(new LocaleListWrapper(list));
                            } else {
                                currentLocales = LocaleListHolder.EMPTY;
                            }
                        } else {
                            currentLocales = AppLocalesStore.cachedLocales;
                            if (currentLocales == null) {
                                currentLocales = LocaleListHolder.EMPTY;
                            }
                        }
                        // Stored tags are written only when the app has no locales set, so locales
                        // already set for the app are kept.
                        if (currentLocales.wrapper.list.isEmpty()) {
                            String storedTags = AppLocalesStorageHelper.readLocales(context);
                            Object localeManager = context.getSystemService("locale");
                            if (localeManager != null) {
                                LocaleManagerCalls.setApplicationLocales(localeManager, LocaleList.forLanguageTags(storedTags));
                            }
                        }
                        // Flag 1 is DONT_KILL_APP, so enabling the component does not stop the
                        // running app, and the enabled state makes later runs skip this block.
                        packageManager.setComponentEnabledSetting(componentName,
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                    }
                }
                // Set even on older SDKs or when the component was already enabled, so it marks
                // that the check ran, not that locales changed.
                AppLocalesStore.synced = true;
                return;
            }
        }
    }
}
