/*
 * The Quick Settings tile shows the blocking state and flips it on a tap.
 */
package br.com.solvafen.bloqueiachip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;
import android.service.quicksettings.Tile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlockerTileServiceTest {

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("bloqueiachip_prefs", Context.MODE_PRIVATE);
    }

    @Test
    public void tileShowsTheStateByModeAndATapFlipsBlocking() {
        // create() runs the service's onCreate; the tile from getQsTile is the object the later
        // calls update and the asserts read.
        BlockerTileService service = Robolectric.buildService(BlockerTileService.class).create().get();
        Tile tile = service.getQsTile();

        // With nothing stored the tile shows the defaults: blocking on and mode ALL.
        service.onStartListening();
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
        assertEquals("Todas do chip", tile.getSubtitle());
        assertEquals(service.getString(R.string.block_every_call_on_chip_tile), tile.getLabel());

        // commit writes at once, so the next onStartListening reads the UNKNOWN_ONLY mode.
        prefs().edit().putString("blocking_mode", "UNKNOWN_ONLY").commit();
        service.onStartListening();
        assertEquals("Desconhecidos", tile.getSubtitle());

        service.onClick();
        // The default of true means this passes only if the tap stored false.
        assertFalse(prefs().getBoolean("blocking_enabled", true));
        assertEquals(Tile.STATE_INACTIVE, tile.getState());
        // A disabled tile shows the off subtitle whatever the stored mode.
        assertEquals("Desativado", tile.getSubtitle());

        service.onClick();
        assertEquals(Tile.STATE_ACTIVE, tile.getState());
        // The second tap turns blocking back on, and the stored mode again sets the subtitle.
        assertEquals("Desconhecidos", tile.getSubtitle());
    }
}
