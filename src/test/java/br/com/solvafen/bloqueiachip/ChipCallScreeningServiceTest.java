/*
 * ChipCallScreeningService screens calls as the system hands them in.
 */
package br.com.solvafen.bloqueiachip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telecom.Call;
import android.telecom.CallScreeningService.CallResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.shadows.ShadowCallScreeningService;

@RunWith(RobolectricTestRunner.class)
public class ChipCallScreeningServiceTest {
    private static final String CONTACT = "11912345678";

    /** Contacts with one number in them, answering ContactsContract.PhoneLookup queries. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Answers every query with the requested columns; only a lookup whose last path segment is
         * CONTACT gets a row, so every other number counts as not in the contacts.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            if (uri.getLastPathSegment().equals(CONTACT)) {
                // addRow needs one value per column, so this single value fits only a query for
                // one column.
                cursor.addRow(new Object[] {1});
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * The same preferences file the service reads and writes.
     */
    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("bloqueiachip_prefs", Context.MODE_PRIVATE);
    }

    /** Screens one call; a null number leaves the handle out. */
    private static CallResponse screen(String number, int direction) {
        // A new service for each call; the response is the last one the shadow recorded through
        // respondToCall, and get fails if the service gave none.
        ChipCallScreeningService service = Robolectric.buildService(ChipCallScreeningService.class).create().get();
        CallDetailsBuilder details = CallDetailsBuilder.newBuilder().setCallDirection(direction);
        if (number != null) {
            details.setHandle(Uri.fromParts("tel", number, null));
        }
        service.onScreenCall(details.build());
        return ((ShadowCallScreeningService) Shadow.extract(service)).getLastRespondToCallInput().get().getCallResponse();
    }

    private static CallResponse incoming(String number) {
        return screen(number, Call.Details.DIRECTION_INCOMING);
    }

    private static JSONArray history() throws Exception {
        // An absent history reads as an empty array.
        return new JSONArray(prefs().getString("blocked_history", "[]"));
    }

    @Test
    public void modeAllRejectsAnIncomingCallAndRecordsIt() throws Exception {
        // The number carries spaces on both sides; the stored record holds it without them.
        CallResponse response = incoming(" 11955556666 ");

        assertTrue(response.getDisallowCall());
        assertTrue(response.getRejectCall());
        // The call is rejected without a notification but is still written to the call log.
        assertFalse(response.getSkipCallLog());
        assertTrue(response.getSkipNotification());
        JSONObject record = history().getJSONObject(0);
        assertEquals("11955556666", record.getString("number"));
        assertEquals("ALL", record.getString("mode"));
        // The timestamp only has to be within a minute of now, since the exact moment of screening
        // is not known here.
        assertTrue(Math.abs(System.currentTimeMillis() - record.getLong("timestamp")) < 60_000);
        assertEquals(1, prefs().getInt("total_blocked_count", 0));
        // The first broadcast the app sent must be the blocked-call action, limited to the app's
        // own package.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("br.com.solvafen.bloqueiachip.CALL_BLOCKED", sent.getAction());
        assertEquals("br.com.solvafen.bloqueiachip", sent.getPackage());
    }

    @Test
    public void outgoingCallsAndDisabledBlockingAreAllowed() {
        // Outgoing calls pass even though blocking is on in mode ALL by default.
        assertFalse(screen("11955556666", Call.Details.DIRECTION_OUTGOING).getDisallowCall());

        prefs().edit().putBoolean("blocking_enabled", false).commit();
        assertFalse(incoming("11955556666").getDisallowCall());
        // Neither allowed call wrote a history entry or moved the counter.
        assertFalse(prefs().contains("blocked_history"));
        assertEquals(0, prefs().getInt("total_blocked_count", 0));
    }

    @Test
    public void unknownOnlyLetsContactsRingAndBlocksUnknownAndHiddenNumbers() throws Exception {
        prefs().edit().putString("blocking_mode", "UNKNOWN_ONLY").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Registers Contacts under the contacts authority, so PhoneLookup queries from the service
        // reach it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);

        assertFalse(incoming(CONTACT).getDisallowCall());
        assertTrue(incoming("11900001111").getDisallowCall());
        // A missing handle and a number with no digit, such as "anonymous", both count as hidden
        // and are blocked.
        assertTrue(incoming(null).getDisallowCall());
        assertTrue(incoming("anonymous").getDisallowCall());

        JSONArray history = history();
        // Four calls give three records, since the contact rang through and wrote nothing; newest
        // first, index 0 is "anonymous", index 1 the missing handle and index 2 the unknown
        // number, and both hidden callers are stored under the hidden-number label.
        assertEquals(3, history.length());
        assertEquals("Número oculto", history.getJSONObject(0).getString("number"));
        assertEquals("Número oculto", history.getJSONObject(1).getString("number"));
        assertEquals("11900001111", history.getJSONObject(2).getString("number"));
        assertEquals("UNKNOWN_ONLY", history.getJSONObject(2).getString("mode"));
    }

    @Test
    public void unknownOnlyWithoutContactsAccessCountsEveryNumberAsKnown() {
        prefs().edit().putString("blocking_mode", "UNKNOWN_ONLY").commit();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);

        // Without READ_CONTACTS the unknown number is let through rather than blocked.
        assertFalse(incoming("11900001111").getDisallowCall());
    }

    @Test
    public void historyKeepsTheFiftyNewestWhileTheCounterKeepsCounting() throws Exception {
        // Fifty records, old0 to old49, stored with old0 first, which is the newest place.
        JSONArray stored = new JSONArray();
        for (int i = 0; i < 50; i++) {
            stored.put(new JSONObject().put("number", "old" + i).put("timestamp", i).put("mode", "ALL"));
        }
        prefs().edit().putString("blocked_history", stored.toString()).putInt("total_blocked_count", 50).commit();

        // The new record goes in front, making 51; the list is cut back to 50 by dropping the last
        // one, old49, so old48 ends at index 49.
        incoming("11955556666");

        JSONArray history = history();
        assertEquals(50, history.length());
        assertEquals("11955556666", history.getJSONObject(0).getString("number"));
        assertEquals("old48", history.getJSONObject(49).getString("number"));
        // The counter is not capped with the history: 50 plus 1 gives 51.
        assertEquals(51, prefs().getInt("total_blocked_count", 0));
    }
}
