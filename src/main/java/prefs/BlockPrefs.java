/*
 * The "bloqueiachip_prefs" file that the screen, the screening service and the tile share, and the
 * blocked-call history stored in it as a JSON array under "blocked_history", newest first.
 */
package prefs;

import android.content.Context;
import android.content.SharedPreferences;

import app.blocker.BlockedCallRecord;

import modes.BlockModeParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class BlockPrefs {

    public final SharedPreferences sharedPreferences;

    /** The callers pass a flags value that the preferences file does not use. */
    public BlockPrefs(Context context, int flags) {
        this.sharedPreferences = context.getSharedPreferences("bloqueiachip_prefs", Context.MODE_PRIVATE);
    }

    /** The stored history in its stored order; empty when none is stored or it cannot be read. */
    public final List<BlockedCallRecord> readHistory() {
        List<BlockedCallRecord> history = new ArrayList<>();
        String json = sharedPreferences.getString("blocked_history", null);
        if (json == null) {
            return history;
        }
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                history.add(new BlockedCallRecord(object.getString("number"), object.getLong("timestamp"),
                        BlockModeParser.parse(object.getString("mode"))));
            }
        } catch (JSONException e) {
            return new ArrayList<>();
        }
        return history;
    }
}
