/*
 * The app's start outside a device: Robolectric stands in for Android and starts MainActivity the
 * way the system does, then this prints what the main screen shows. Kept out of the default test
 * run; the README gives the command.
 */
package br.com.solvafen.bloqueiachip;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartMainScreen {

    @Test
    public void start() {
        // setup() takes the activity through create, start, post-create, resume and making it
        // visible, so the screen below is read in the state it has after a normal launch; the
        // fields are read directly, which works because this class is in the activity's package.
        MainActivity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The mode line prints the label of rbModeAll when it is checked and otherwise the label
        // of rbModeUnknown, so if neither is checked it still prints the unknown label.
        StringBuilder out = new StringBuilder("\n=== Main screen ===\n")
                .append("Role card: ").append(shown(screen.cardRoleWarning)).append('\n')
                .append("Master: ").append(screen.tvMasterTitle.getText())
                .append(" / ").append(screen.tvMasterSubtitle.getText()).append('\n')
                .append("Switch: ").append(screen.switchMaster.isChecked() ? "on" : "off").append('\n')
                .append("Mode: ").append((screen.rbModeAll.isChecked() ? screen.rbModeAll : screen.rbModeUnknown).getText())
                .append('\n')
                .append("Contacts warning: ").append(shown(screen.layoutContactsWarning)).append('\n')
                .append("Counter: ").append(screen.tvBlockedCount.getText()).append('\n')
                .append("History:");
        // With no rows, the empty-history text goes on the same line and the loop below does
        // nothing.
        if (screen.containerHistory.getChildCount() == 0) {
            out.append(' ').append(screen.tvEmptyHistory.getText());
        }
        for (int i = 0; i < screen.containerHistory.getChildCount(); i++) {
            View row = screen.containerHistory.getChildAt(i);
            // Each history row must contain all three ids; a missing one makes findViewById return
            // null and text() throw.
            out.append("\n  ").append(text(row, R.id.tv_item_number)).append(" | ")
                    .append(text(row, R.id.tv_item_date)).append(" | ").append(text(row, R.id.tv_item_mode));
        }
        System.out.println(out);
    }

    /**
     * Only VISIBLE counts as shown; INVISIBLE and GONE both print hidden.
     */
    private static String shown(View view) {
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    /**
     * The cast assumes the view with this id is a TextView; any other view type throws
     * ClassCastException.
     */
    private static CharSequence text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText();
    }
}
