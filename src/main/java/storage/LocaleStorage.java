/*
 * The app's stored language tags, kept in the private file "app_locales".
 */
package storage;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class LocaleStorage {

    private LocaleStorage() {
    }

    /** The stored tags, or "" when none are stored. */
    public static String readLocales(Context context) {
        try (FileInputStream in = context.openFileInput("app_locales")) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            return "";
        }
    }
}
