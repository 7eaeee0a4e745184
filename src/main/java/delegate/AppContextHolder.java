/*
 * A live AppLocalesStore for one context; it adds itself to AppLocalesStore.instances.
 */
package delegate;

import android.content.Context;

import java.lang.ref.WeakReference;

public final class AppContextHolder extends AppLocalesStore {
    public final Context context;

    public AppContextHolder(Context context) {
        this.context = context;
        instances.add(new WeakReference<>(this));
    }
}
