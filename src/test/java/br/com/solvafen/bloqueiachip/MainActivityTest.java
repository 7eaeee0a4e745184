/*
 * The main screen's jobs, driven through the real views of a MainActivity that Robolectric starts.
 */
package br.com.solvafen.bloqueiachip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("bloqueiachip_prefs", Context.MODE_PRIVATE);
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startsWithStoredStateShown() {
        prefs().edit().putBoolean("blocking_enabled", false).putString("blocking_mode", "UNKNOWN_ONLY")
                .putString("blocked_history", "[{\"number\":\"11999990000\",\"timestamp\":1700000000000,\"mode\":\"UNKNOWN_ONLY\"},"
                        + "{\"number\":\"N\\u00famero oculto\",\"timestamp\":1690000000000,\"mode\":\"ALL\"}]")
                .putInt("total_blocked_count", 2).commit();

        MainActivity screen = start();

        assertEquals("Bloqueio DESATIVADO", screen.tvMasterTitle.getText().toString());
        assertFalse(screen.switchMaster.isChecked());
        assertTrue(screen.rbModeUnknown.isChecked());
        assertFalse(screen.rbModeAll.isChecked());
        assertEquals("2 bloqueadas", screen.tvBlockedCount.getText().toString());
        assertEquals(2, screen.containerHistory.getChildCount());
        View first = screen.containerHistory.getChildAt(0);
        assertEquals("11999990000", ((TextView) first.findViewById(R.id.tv_item_number)).getText().toString());
        assertEquals("Desconhecido", ((TextView) first.findViewById(R.id.tv_item_mode)).getText().toString());
        assertEquals(View.GONE, screen.tvEmptyHistory.getVisibility());
    }
}
