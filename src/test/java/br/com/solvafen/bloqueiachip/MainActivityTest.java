/*
 * The main screen's jobs, driven through the real views of a MainActivity that Robolectric starts.
 */
package br.com.solvafen.bloqueiachip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.telecom.Call;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The call-screening role, which the shadow RoleManager reports as available or held only
     * after role() adds it.
     */
    private static final String ROLE = RoleManager.ROLE_CALL_SCREENING;

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static SharedPreferences prefs() {
        return app().getSharedPreferences("bloqueiachip_prefs", Context.MODE_PRIVATE);
    }

    /**
     * setup drives the screen through create, start and resume, so clicks and refreshes act on a
     * resumed screen.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Only adds to the shadow RoleManager, so a role made available or held earlier in a test
     * stays that way.
     */
    private static void role(boolean available, boolean held) {
        if (available) {
            shadowOf(app().getSystemService(RoleManager.class)).addAvailableRole(ROLE);
        }
        if (held) {
            shadowOf(app().getSystemService(RoleManager.class)).addHeldRole(ROLE);
        }
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    /**
     * Reads one text view from a history row; row 0 shows the first stored record.
     */
    private static String rowText(MainActivity screen, int row, int id) {
        return text(screen.containerHistory.getChildAt(row).findViewById(id));
    }

    @Test
    public void startsWithStoredStateShown() {
        // Blocking off, mode UNKNOWN_ONLY, two records and a counter of 2; the second number uses
        // a JSON escape that the parser turns into the accented hidden-number label.
        prefs().edit().putBoolean("blocking_enabled", false).putString("blocking_mode", "UNKNOWN_ONLY")
                .putString("blocked_history", "[{\"number\":\"11999990000\",\"timestamp\":1700000000000,\"mode\":\"UNKNOWN_ONLY\"},"
                        + "{\"number\":\"N\\u00famero oculto\",\"timestamp\":1690000000000,\"mode\":\"ALL\"}]")
                .putInt("total_blocked_count", 2).commit();

        MainActivity screen = start();

        // With blocking off the title reads off and the switch is unchecked, even though no role
        // is held here.
        assertEquals("Bloqueio DESATIVADO", text(screen.tvMasterTitle));
        assertFalse(screen.switchMaster.isChecked());
        assertTrue(screen.rbModeUnknown.isChecked());
        assertFalse(screen.rbModeAll.isChecked());
        // The counter text comes from total_blocked_count, in the plural for 2.
        assertEquals("2 bloqueadas", text(screen.tvBlockedCount));
        assertEquals(2, screen.containerHistory.getChildCount());
        assertEquals("11999990000", rowText(screen, 0, R.id.tv_item_number));
        // The mode column shows UNKNOWN_ONLY as "Desconhecido" and ALL as "Todas".
        assertEquals("Desconhecido", rowText(screen, 0, R.id.tv_item_mode));
        // Only the shape dd/MM/yyyy às HH:mm is checked, since the digits depend on the time zone
        // the test runs in.
        assertTrue(rowText(screen, 0, R.id.tv_item_date).matches("\\d\\d/\\d\\d/\\d{4} às \\d\\d:\\d\\d"));
        assertEquals("Todas", rowText(screen, 1, R.id.tv_item_mode));
        assertEquals(View.GONE, screen.tvEmptyHistory.getVisibility());
        assertEquals(View.VISIBLE, screen.btnClearHistory.getVisibility());
    }

    @Test
    public void masterCardAndWarningsFollowRoleModeAndPermission() {
        MainActivity screen = start();
        // Blocking is on by default, but with no role held the title waits for permission and the
        // role warning shows.
        assertEquals("Aguardando permissão", text(screen.tvMasterTitle));
        assertEquals(View.VISIBLE, screen.cardRoleWarning.getVisibility());

        role(true, true);
        // A counter of 1 with no stored history.
        prefs().edit().putInt("total_blocked_count", 1).commit();
        screen.refreshUi();
        assertEquals("Bloqueio ATIVO", text(screen.tvMasterTitle));
        assertEquals("Todas as chamadas do chip estão bloqueadas", text(screen.tvMasterSubtitle));
        assertEquals(View.GONE, screen.cardRoleWarning.getVisibility());
        assertEquals("1 bloqueada", text(screen.tvBlockedCount));
        // The empty-history text and the clear button follow the history list, not the counter: a
        // counter of 1 with no records still counts as an empty history.
        assertEquals(View.VISIBLE, screen.tvEmptyHistory.getVisibility());
        assertEquals(View.GONE, screen.btnClearHistory.getVisibility());

        prefs().edit().putString("blocking_mode", "UNKNOWN_ONLY").commit();
        screen.refreshUi();
        assertEquals("Bloqueando apenas números fora da agenda", text(screen.tvMasterSubtitle));
        // UNKNOWN_ONLY without READ_CONTACTS shows the contacts warning; granting the permission
        // and refreshing hides it.
        assertEquals(View.VISIBLE, screen.layoutContactsWarning.getVisibility());

        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        screen.refreshUi();
        assertEquals(View.GONE, screen.layoutContactsWarning.getVisibility());
    }

    @Test
    public void masterSwitchAndCardFlipBlockingAndAskForTheRoleWhenTurnedOn() {
        // The role can be requested but is not held.
        role(true, false);
        MainActivity screen = start();

        screen.switchMaster.performClick();
        // The switch starts on, so the first click turns blocking off, and turning it off asks for
        // no role.
        assertFalse(prefs().getBoolean("blocking_enabled", true));
        assertEquals("Bloqueio DESATIVADO", text(screen.tvMasterTitle));
        assertNull(shadowOf(screen).getNextStartedActivityForResult());

        // The card toggles the same setting as the switch and keeps the switch in step; turning
        // blocking on without the role held starts the role request.
        screen.cardMasterToggle.performClick();
        assertTrue(prefs().getBoolean("blocking_enabled", false));
        assertTrue(screen.switchMaster.isChecked());
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, shadowOf(screen).getNextStartedActivityForResult().intent.getAction());
        // Still no role held, so the title waits for permission.
        assertEquals("Aguardando permissão", text(screen.tvMasterTitle));
    }

    @Test
    public void modeCardsAndRadiosStoreTheirModeAndUnknownAsksForContacts() {
        MainActivity screen = start();

        // Choosing UNKNOWN_ONLY without READ_CONTACTS asks for it and shows the warning.
        screen.cardModeUnknown.performClick();
        assertEquals("UNKNOWN_ONLY", prefs().getString("blocking_mode", null));
        assertTrue(screen.rbModeUnknown.isChecked());
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(View.VISIBLE, screen.layoutContactsWarning.getVisibility());

        screen.rbModeAll.performClick();
        assertEquals("ALL", prefs().getString("blocking_mode", null));
        assertTrue(screen.rbModeAll.isChecked());
        // Mode ALL needs no contacts, so the warning goes.
        assertEquals(View.GONE, screen.layoutContactsWarning.getVisibility());

        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Kept to check that choosing UNKNOWN_ONLY with the permission already granted starts no
        // new request.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        screen.rbModeUnknown.performClick();
        assertEquals("UNKNOWN_ONLY", prefs().getString("blocking_mode", null));
        assertSame(asked, shadowOf(screen).getLastRequestedPermission());
    }

    @Test
    public void grantRoleButtonRequestsTheRoleAndConfirmsOnReturn() {
        MainActivity screen = start();
        // No role is available yet, so the button only shows the unsupported-device toast.
        screen.btnGrantRole.performClick();
        assertEquals("Seu dispositivo não suporta a função de filtro de chamadas.", ShadowToast.getTextOfLatestToast());

        role(true, false);
        screen.btnGrantRole.performClick();
        // Once the role is available, the button starts the role request for a result.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(RoleManager.ACTION_REQUEST_ROLE, request.intent.getAction());

        role(true, true);
        // The role is marked held before the result comes back, so the screen's check on return
        // finds it, toasts success and hides the warning.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals("Permissão ativada com sucesso!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.cardRoleWarning.getVisibility());
    }

    @Test
    public void grantContactsButtonAsksAndToastsGrantedOrDenied() {
        prefs().edit().putString("blocking_mode", "UNKNOWN_ONLY").commit();
        MainActivity screen = start();

        screen.btnGrantContacts.performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);
        // The denial is handed in directly; the screen toasts why contacts are needed and keeps
        // the warning.
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("Permissão de contatos necessária para identificar números da agenda.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, screen.layoutContactsWarning.getVisibility());

        // A new screen: the first one still counts its request as pending.
        screen = start();
        screen.btnGrantContacts.performClick();
        request = shadowOf(screen).getLastRequestedPermission();
        // The permission is granted before the result arrives, so the screen's own permission
        // check hides the warning.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("Acesso à agenda liberado!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.layoutContactsWarning.getVisibility());
    }

    @Test
    public void clearHistoryRemovesRowsAndZeroesTheCounter() {
        // One record and a counter of 7 that need not match it.
        prefs().edit().putString("blocked_history", "[{\"number\":\"1133334444\",\"timestamp\":1,\"mode\":\"ALL\"}]")
                .putInt("total_blocked_count", 7).commit();
        MainActivity screen = start();
        assertEquals(1, screen.containerHistory.getChildCount());

        screen.btnClearHistory.performClick();

        // Clearing removes the history key and stores 0, which the default of -1 proves, then
        // redraws with the plural "0 bloqueadas" and hides the button.
        assertFalse(prefs().contains("blocked_history"));
        assertEquals(0, prefs().getInt("total_blocked_count", -1));
        assertEquals(0, screen.containerHistory.getChildCount());
        assertEquals("0 bloqueadas", text(screen.tvBlockedCount));
        assertEquals(View.GONE, screen.btnClearHistory.getVisibility());
        assertEquals("Histórico limpo", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void callBlockedByTheServiceRedrawsTheResumedScreen() {
        MainActivity screen = start();
        // The screen is started and resumed first; the service then blocks a call under the
        // default mode ALL.
        ChipCallScreeningService service = Robolectric.buildService(ChipCallScreeningService.class).create().get();

        service.onScreenCall(CallDetailsBuilder.newBuilder().setHandle(Uri.parse("tel:11955556666"))
                .setCallDirection(Call.Details.DIRECTION_INCOMING).build());
        // The blocked-call broadcast reaches the screen through the main looper, so the looper
        // must run before the rows and counter are checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, screen.containerHistory.getChildCount());
        assertEquals("11955556666", rowText(screen, 0, R.id.tv_item_number));
        assertEquals("1 bloqueada", text(screen.tvBlockedCount));
    }
}
