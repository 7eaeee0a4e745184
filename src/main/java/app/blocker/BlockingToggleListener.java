/*
 * Checked-change listener with two roles chosen by kind. Kind 0 saves the master blocking switch.
 * Other kinds forward the event to a listener held by the Chip target, so the target must be a
 * MainActivity or a Chip to match its kind.
 */
package app.blocker;

import android.view.KeyEvent;
import android.widget.CompoundButton;

import br.com.solvafen.bloqueiachip.MainActivity;

import com.google.android.material.chip.Chip;

import java.lang.reflect.Field;

/**
 * Dois tipos sobre OnCheckedChangeListener:
 *   kind=0 = interruptor de bloqueio da MainActivity
 *   outros = repassa o evento ao listener guardado no Chip
 */
public final class BlockingToggleListener implements CompoundButton.OnCheckedChangeListener {

    public final int kind;
    public final KeyEvent.Callback target;

    public BlockingToggleListener(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (kind) {
            case 0: { // interruptor de bloqueio
                MainActivity me = (MainActivity) target;
                // The stored flag defaults to true. Returning when it already equals the new state
                // skips needless writes, role requests and refreshes.
                if (me.prefs.sharedPreferences
                        .getBoolean("blocking_enabled", true) == isChecked) {
                    return;
                }
                me.prefs.sharedPreferences.edit()
                        .putBoolean("blocking_enabled", isChecked).apply();
                // Turning blocking on without the call-screening role asks for the role; turning
                // it off never does.
                if (isChecked && !me.isCallScreeningRoleHeld()) {
                    me.requestCallScreeningRole();
                }
                me.requestTileUpdate();
                me.refreshUi();
                break;
            }
            default: {
                Chip chip = (Chip) target;
                CompoundButton.OnCheckedChangeListener delegate = chipListener(chip);
                // When the chip holds no delegate, the event is dropped.
                if (delegate != null) {
                    delegate.onCheckedChanged(buttonView, isChecked);
                }
                break;
            }
        }
    }

    /** The listener set on the Chip, which Chip keeps in a private field with no getter. */
    private static CompoundButton.OnCheckedChangeListener chipListener(Chip chip) {
        try {
            Field field = Chip.class.getDeclaredField("onCheckedChangeListener");
            field.setAccessible(true);
            return (CompoundButton.OnCheckedChangeListener) field.get(chip);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
