/*
 * Wraps one LocaleList.
 */
package localelist;

import android.os.LocaleList;

public final class LocaleListWrapper {
    /**
     * The list as passed in; LocaleListHolder.EMPTY puts the empty locale list here.
     */
    public final LocaleList list;

    public LocaleListWrapper(LocaleList list) {
        this.list = list;
    }
}
