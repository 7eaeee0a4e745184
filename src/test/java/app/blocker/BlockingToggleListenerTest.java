/*
 * A Chip's checked change is forwarded to the listener set on the Chip.
 */
package app.blocker;

import static org.junit.Assert.assertEquals;

import android.view.ContextThemeWrapper;
import android.widget.CompoundButton;

import br.com.solvafen.bloqueiachip.R;

import com.google.android.material.chip.Chip;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BlockingToggleListenerTest {

    @Test
    public void chipKindForwardsToTheChipsOwnListener() {
        Chip chip = new Chip(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_BloqueiaChip));
        // Kind 1 is the Chip kind; the Chip is built in the app theme because a Material Chip
        // needs a Material theme to be created.
        BlockingToggleListener forward = new BlockingToggleListener(chip, 1);
        // No listener is set on the Chip yet, so this call must pass without throwing and adds
        // nothing to seen.
        forward.onCheckedChanged(chip, true);

        List<Object> seen = new ArrayList<>();
        chip.setOnCheckedChangeListener((CompoundButton button, boolean checked) -> {
            seen.add(button);
            seen.add(checked);
        });
        forward.onCheckedChanged(chip, false);

        // Only the second call reached the Chip's listener, which got the button and the new
        // checked state in that order.
        assertEquals(List.of(chip, false), seen);
    }
}
