/*
 * Shows and toggles call blocking from a Quick Settings tile, using the same "bloqueiachip_prefs"
 * keys as the screening service. A click flips "blocking_enabled" and redraws the tile at once,
 * and the tile also refreshes whenever it starts listening.
 */
package br.com.solvafen.bloqueiachip;

import android.content.SharedPreferences;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import app.blocker.BlockMode;

import modes.BlockModeParser;

public final class BlockerTileService extends TileService {
    @Override // android.service.quicksettings.TileService
    public void onStartListening() {
        super.onStartListening();
        updateTileState();
    }

    @Override // android.service.quicksettings.TileService
    public void onClick() {
        super.onClick();
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("bloqueiachip_prefs", MODE_PRIVATE);
        // A missing key counts as enabled, so the first click turns blocking off.
        boolean enabled = !sharedPreferences.getBoolean("blocking_enabled", true);
        sharedPreferences.edit().putBoolean("blocking_enabled", enabled).apply();
        updateTileState();
    }

    private final void updateTileState() {
        Tile qsTile = getQsTile();
        if (qsTile == null) {
            return;
        }
        BlockMode blockMode;
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences("bloqueiachip_prefs", MODE_PRIVATE);
        boolean enabled = sharedPreferences.getBoolean("blocking_enabled", true);
        qsTile.setState(enabled ? Tile.STATE_ACTIVE : Tile.STATE_INACTIVE);
        qsTile.setLabel(getString(R.string.block_every_call_on_chip_tile));
        String subtitle;
        if (!enabled) {
            subtitle = "Desativado";
        } else {
            String modeName = sharedPreferences.getString("blocking_mode", "ALL");
            blockMode = BlockModeParser.parse(modeName);
            // Any parsed mode other than ALL shows "Desconhecidos", and a missing mode key
            // defaults to "ALL".
            subtitle = blockMode == BlockMode.ALL ? "Todas do chip" : "Desconhecidos";
        }
        qsTile.setSubtitle(subtitle);
        qsTile.updateTile();
    }
}
