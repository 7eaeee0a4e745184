/*
 * Turns comma-separated language tags into a LocaleList.
 */
package delegate;

import android.os.LocaleList;

public final class LanguageTagConverter {

    private LanguageTagConverter() {
    }

    public static LocaleList fromTags(String tags) {
        return LocaleList.forLanguageTags(tags);
    }
}
