/*
 * The asset job and the app-locale restore that MainActivity starts through LocaleSyncTask.
 */
package app.asset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.LocaleManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.LocaleList;

import androidx.core.app.AppLocalesStorageHelper;

import br.com.solvafen.bloqueiachip.MainActivity;

import delegate.AppLocalesStore;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocaleSyncTaskTest {

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * True once any log line under the AssetInstaller tag equals the message exactly, in the form
     * logCallback writes: "asset result ", the code, ": ", then the payload.
     */
    private static boolean logged(String message) {
        return ShadowLog.getLogsForTag("AssetInstaller").stream().anyMatch(item -> item.msg.equals(message));
    }

    private static LocaleManager localeManager() {
        return app().getSystemService(LocaleManager.class);
    }

    /**
     * Only an explicitly enabled state passes; a component left in its default state does not
     * count as enabled here.
     */
    private static boolean holderServiceEnabled() {
        return app().getPackageManager().getComponentEnabledSetting(new ComponentName(app(),
                "androidx.appcompat.app.AppLocalesMetadataHolderService")) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    @Test
    public void screenStartRunsTheAssetJobOnItsPoolAndReportsTheSdkWithNoKey() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();

        // Code 1 is RESULT_UNSUPPORTED_SDK, whose payload is the SDK level, so this expects
        // AssetLoader to find no key at the level the test runs on.
        String expected = "asset result 1: " + Build.VERSION.SDK_INT;
        // The job runs on its own pool, so the log line can arrive after setup returns; this polls
        // up to 500 times at 20 ms, about 10 seconds, before the final check.
        for (int i = 0; i < 500 && !logged(expected); i++) {
            Thread.sleep(20);
        }
        assertTrue(logged(expected));
    }

    @Test
    public void taskOneCopiesTheAssetOnAnSdkWithAKey() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // Level 34 falls in the 31-34 range that keyApi31 is tagged for; the finally block puts
        // the real level back so later tests do not run at 34.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 34);
        try {
            // Task 1 is the asset job, handed a DirectExecutor, so the copy and its log line
            // finish before run returns and no polling is needed.
            new LocaleSyncTask(app(), 1).run();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        File copy = new File(app().getFilesDir(), "bloqueiachip.dat");
        assertTrue(logged("asset result 0: " + copy.getPath()));
        // The copied file must hold the asset's bytes exactly, read back as UTF-8 text.
        assertEquals("bloqueiachip\n", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
    }

    @Test
    public void screenStartAppliesStoredLocalesWhenNoneAreSet() throws Exception {
        AppLocalesStorageHelper.persistLocales(app(), "pt-BR");
        // The synced flag is static, so an earlier start in the same run may have set it; clearing
        // it makes this start run the restore.
        AppLocalesStore.synced = false;

        Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals(LocaleList.forLanguageTags("pt-BR"), localeManager().getApplicationLocales());
        assertTrue(holderServiceEnabled());
        assertTrue(AppLocalesStore.synced);
    }

    @Test
    public void localesAlreadySetAreKept() throws Exception {
        AppLocalesStorageHelper.persistLocales(app(), "pt-BR");
        // Locales already set on LocaleManager win over the stored ones, and the holder service is
        // enabled either way.
        localeManager().setApplicationLocales(LocaleList.forLanguageTags("en-US"));
        AppLocalesStore.synced = false;

        Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals(LocaleList.forLanguageTags("en-US"), localeManager().getApplicationLocales());
        assertTrue(holderServiceEnabled());
    }
}
