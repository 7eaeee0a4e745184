/*
 * Shared state of the app-locale restore that LocaleSyncTask runs: the live stores, held weakly so
 * that a finished screen can go, the locales cached for SDK levels below 33, and whether the
 * restore has run.
 */
package delegate;

import localelist.LocaleListHolder;

import java.lang.ref.WeakReference;
import java.util.LinkedHashSet;
import java.util.Set;

public class AppLocalesStore {
    public static final Set<WeakReference<AppLocalesStore>> instances = new LinkedHashSet<>();
    public static LocaleListHolder cachedLocales;
    public static boolean synced;
}
