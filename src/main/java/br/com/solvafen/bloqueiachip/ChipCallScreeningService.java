/*
 * Decides for each incoming call whether to let it ring or reject it, using the "blocking_enabled"
 * and "blocking_mode" preferences read through BlockPrefs. The caller number is trimmed and
 * checked against contacts when the mode asks for it. Every blocked call is prepended to a JSON
 * history of at most 50 entries and added to a running total. It is then announced by a
 * package-only broadcast before the call is rejected, and each path ends in exactly one
 * respondToCall.
 */
package br.com.solvafen.bloqueiachip;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.telecom.Call;
import android.telecom.CallScreeningService;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.blocker.BlockMode;
import app.blocker.BlockedCallRecord;
import app.blocker.ChipCompanion;

import modes.BlockModeParser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import prefs.BlockPrefs;

import text.NumberText;

public final class ChipCallScreeningService extends CallScreeningService {
    public static final ChipCompanion Companion = new ChipCompanion();
    public static final String ACTION_CALL_BLOCKED = "br.com.solvafen.bloqueiachip.CALL_BLOCKED";

    @Override // android.telecom.CallScreeningService
    public void onScreenCall(Call.Details callDetails) {
        // Direction 0 is Call.Details.DIRECTION_INCOMING; outgoing and unknown calls get an empty
        // response, which allows them.
        if (callDetails.getCallDirection() != Call.Details.DIRECTION_INCOMING) {
            respondToCall(callDetails, new CallResponse.Builder().build());
            return;
        }

        BlockPrefs blockPrefs = new BlockPrefs(this, 25);
        SharedPreferences sharedPreferences = blockPrefs.sharedPreferences;
        // A missing key counts as enabled, matching the tile's default.
        boolean enabled = sharedPreferences.getBoolean("blocking_enabled", true);

        if (!enabled) {
            respondToCall(callDetails, new CallResponse.Builder().build());
            return;
        }

        Uri handle = callDetails.getHandle();
        // A null handle leaves the number empty, and it then goes through the same mode checks as
        // any other number.
        String schemeSpecificPart = handle == null ? null : handle.getSchemeSpecificPart();

        String normalizedNumber = "";
        if (schemeSpecificPart != null) {
            // Strip whitespace and space characters from both ends
            int start = 0;
            int end = schemeSpecificPart.length() - 1;
            boolean startFound = false;
            // start moves right until the first non-blank char, then end moves left. For " 5511 ",
            // start becomes 1 and end 4, giving "5511". All-blank input ends with start past end
            // and an empty string.
            while (start <= end) {
                char current = schemeSpecificPart.charAt(startFound ? end : start);
                boolean blank = Character.isWhitespace(current) || Character.isSpaceChar(current);
                if (!startFound) {
                    if (!blank) {
                        startFound = true;
                    } else {
                        start++;
                    }
                } else {
                    if (!blank) {
                        break;
                    }
                    end--;
                }
            }
            normalizedNumber = schemeSpecificPart.subSequence(start, end + 1).toString();
        }
        BlockMode blockMode = BlockModeParser.parse(sharedPreferences.getString("blocking_mode", "ALL"));

        // ALL blocks without any lookup, and UNKNOWN lets the call through only for a visible
        // number found in contacts.
        switch (blockMode) {
            case ALL:
                break;
            case UNKNOWN:
                // Hidden numbers cannot be found in contacts - block them
                if (!NumberText.isHidden(normalizedNumber) && isNumberInContacts(normalizedNumber)) {
                    respondToCall(callDetails, new CallResponse.Builder().build());
                    return;
                }
                break;
        }

        // Hidden numbers are stored under a fixed label instead of their raw text.
        String recordedNumber = NumberText.isHidden(normalizedNumber) ? "Número oculto" : normalizedNumber;

        // Newest entry first, keeping at most the 50 most recent blocked calls
        List<BlockedCallRecord> mutableHistory = new ArrayList<>(blockPrefs.readHistory());
        BlockedCallRecord newRecord = new BlockedCallRecord(
                recordedNumber,
                System.currentTimeMillis(),
                blockMode
        );
        mutableHistory.add(0, newRecord);
        List<BlockedCallRecord> trimmedHistory = Collections.emptyList();
        // With 50 stored entries the new one makes 51, and the loop copies the first 50, dropping
        // the oldest; at 50 or fewer the list is kept whole.
        if (50 < mutableHistory.size()) {
            ArrayList<BlockedCallRecord> firstEntries = new ArrayList<>(50);
            int count = 0;
            for (BlockedCallRecord entry : mutableHistory) {
                firstEntries.add(entry);
                if (++count == 50) {
                    break;
                }
            }
            int size = firstEntries.size();
            if (size != 0) {
                if (size != 1) {
                    trimmedHistory = firstEntries;
                } else {
                    trimmedHistory = Collections.singletonList(firstEntries.get(0));
                }
            }
        } else {
            int size = mutableHistory.size();
            if (size != 0) {
                if (size != 1) {
                    trimmedHistory = new ArrayList<>(mutableHistory);
                } else {
                    trimmedHistory = Collections.singletonList(mutableHistory.get(0));
                }
            }
        }

        JSONArray array = new JSONArray();
        try {
            // Each record becomes an object with number, timestamp and the mode's key, kept in the
            // same newest-first order.
            for (BlockedCallRecord record : trimmedHistory) {
                JSONObject object = new JSONObject();
                object.put("number", record.number);
                object.put("timestamp", record.timestamp);
                object.put("mode", record.mode.key);
                array.put(object);
            }
        } catch (JSONException e) {
            // JSONException is checked, so it is rethrown unchecked; the throw keyword only
            // satisfies the compiler, since sneakyThrow never returns.
            throw sneakyThrow(e);
        }

        // The whole history string is rewritten on every block, while the total counts every
        // block, so it can exceed the 50 kept entries.
        sharedPreferences.edit()
                .putString("blocked_history", array.toString())
                .putInt("total_blocked_count", sharedPreferences.getInt("total_blocked_count", 0) + 1)
                .apply();

        // setPackage limits delivery to receivers in this app.
        Intent broadcast = new Intent(ACTION_CALL_BLOCKED).setPackage(getPackageName());
        sendBroadcast(broadcast);

        // The call is rejected and kept in the call log, with its notification suppressed.
        CallResponse response = new CallResponse.Builder()
                .setDisallowCall(true)
                .setRejectCall(true)
                .setSkipCallLog(false)
                .setSkipNotification(true)
                .build();
        respondToCall(callDetails, response);
    }

    /**
     * A true result lets a mode 1 call ring; a null cursor gives false, so that call is blocked.
     */
    private final boolean isNumberInContacts(String number) {
        // Without contacts permission every number is treated as known
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        try {
            Uri lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            String[] projection = {"_id"};
            Cursor cursor = getContentResolver().query(lookupUri, projection, null, null, null);
            if (cursor == null) {
                return false;
            }
            try (Cursor lookup = cursor) {
                // True when the lookup returned at least one row, and the try block closes the
                // cursor either way.
                return lookup.moveToFirst();
            }
        } catch (Exception ex) {
            // Treat the number as unknown if the contacts lookup fails.
            return false;
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
