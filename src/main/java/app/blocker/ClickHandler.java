/*
 * Every MainActivity button click goes through this one listener, and kind picks the action. The
 * actions are requesting the call-screening role, flipping the master switch, storing a blocking
 * mode, asking for contacts access or clearing the history. Each mode change writes
 * "blocking_mode" first and then asks for a tile update and a UI refresh, so both show the stored
 * value.
 */
package app.blocker;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import br.com.solvafen.bloqueiachip.MainActivity;

/**
 * Cliques da MainActivity, distinguidos pelo campo {@code kind}.
 */
public final class ClickHandler implements android.view.View.OnClickListener {

    public final int kind;
    public final MainActivity activity;

    public ClickHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        switch (kind) {
            case 0:
                activity.requestCallScreeningRole();
                break;
            case 1:
                // This toggles the switch instead of writing the preference, so any checked-change
                // listener on the switch fires.
                activity.switchMaster.toggle();
                break;
            case 2: // muda modo para ALL
                activity.prefs.sharedPreferences.edit()
                        .putString("blocking_mode", "ALL").apply();
                activity.requestTileUpdate();
                activity.refreshUi();
                break;
            case 3: // muda modo para UNKNOWN_ONLY
                activity.prefs.sharedPreferences.edit()
                        .putString("blocking_mode", "UNKNOWN_ONLY").apply();
                activity.requestTileUpdate();
                // Unknown-only mode uses the contact list to tell which numbers are in the address
                // book. Access is requested only when it is not granted yet.
                if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.READ_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED) {
                    activity.contactsPermissionLauncher.launch(
                            Manifest.permission.READ_CONTACTS);
                }
                activity.refreshUi();
                break;
            case 4:
                activity.contactsPermissionLauncher.launch(
                        Manifest.permission.READ_CONTACTS);
                break;
            // Any kind above 4 lands here. One edit removes the history and sets the counter to 0,
            // and then the history view reloads.
            default: // limpa o histórico e zera o contador de bloqueios
                activity.prefs.sharedPreferences.edit()
                        .remove("blocked_history").putInt("total_blocked_count", 0)
                        .apply();
                activity.updateHistoryView();
                Toast.makeText(activity, "Histórico limpo",
                        Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
