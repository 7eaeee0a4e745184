/*
 * Main screen for call blocking. It lets the user turn blocking on or off, choose between blocking
 * every call and blocking only numbers outside the contacts, grant the call-screening role and
 * contacts permission, and browse the blocked-call history. Every control follows the same path:
 * it writes the choice through BlockPrefs, asks the quick-settings tile to refresh, then calls
 * refreshUi. refreshUi reads the stored values back, repaints every card and ends in
 * updateHistoryView. A receiver registered between onResume and onPause redraws the history when a
 * CALL_BLOCKED broadcast arrives.
 */
package br.com.solvafen.bloqueiachip;

import prefs.BlockPrefs;

import modes.BlockModeParser;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.service.quicksettings.TileService;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.materialswitch.MaterialSwitch;

import app.asset.LocaleSyncTask;
import app.blocker.BlockedCallRecord;
import app.blocker.BlockMode;
import app.blocker.BlockingToggleListener;
import app.blocker.ClickHandler;
import app.blocker.PermissionResultHandler;

import delegate.AppContextHolder;
import delegate.AppLocalesStore;

/**
 * Tela principal — Material 3.
 */
public final class MainActivity extends AppCompatActivity {

    public static final int DEFAULT_FLAG = 0;

    /**
     * Assigned in onCreate before any listener is attached or refreshUi runs. Every handler and
     * redraw reads through it, so none of them may run earlier.
     */
    public BlockPrefs prefs;

    /** Makes this screen a live store that the locale restore reads the app locales through. */
    public AppContextHolder appContextHolder;

    // Views
    public MaterialCardView cardRoleWarning;
    /**
     * These view fields are bound by findViewById in onCreate and stay null until then.
     */
    public MaterialButton btnGrantRole;
    public MaterialCardView cardMasterToggle;
    public ImageView ivStatusShield;
    public TextView tvMasterTitle;
    public TextView tvMasterSubtitle;
    public MaterialSwitch switchMaster;
    public MaterialCardView cardModeAll;
    public RadioButton rbModeAll;
    public MaterialCardView cardModeUnknown;
    public RadioButton rbModeUnknown;
    public LinearLayout layoutContactsWarning;
    public MaterialButton btnGrantContacts;
    public TextView tvBlockedCount;
    public MaterialButton btnClearHistory;
    public LinearLayout containerHistory;
    public TextView tvEmptyHistory;

    /**
     * Registered as a field initializer so registration happens before the activity starts, as the
     * result API requires. The result itself is ignored: refreshUi asks RoleManager again, so both
     * acceptance and refusal show up on screen.
     */
    public final ActivityResultLauncher<Intent> callScreeningRoleLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    (ActivityResultCallback) new PermissionResultHandler(this, 0));

    /**
     * The granted flag picks the toast. refreshUi re-checks READ_CONTACTS and hides the contacts
     * warning once it is granted.
     */
    public final ActivityResultLauncher<String> contactsPermissionLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    (ActivityResultCallback) new PermissionResultHandler(this, 1));

    // Atualiza o histórico quando uma chamada é bloqueada
    public final BroadcastReceiver callBlockedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Redraws only the history list and counter. Toggle and mode cards are left as they
            // are.
            updateHistoryView();
        }
    };

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they return null.
        setContentView(R.layout.activity_main);

        prefs = new BlockPrefs(this, 25);

        appContextHolder = new AppContextHolder(this);
        // Task 0 copies the app's asset off the main thread; task 2 restores the stored app locales,
        // once per process: it sets AppLocalesStore.synced when it has run.
        new LocaleSyncTask(this, 0).run();
        if (!AppLocalesStore.synced) {
            new LocaleSyncTask(this, 2).run();
        }

        cardRoleWarning = findViewById(R.id.card_role_warning);
        btnGrantRole = findViewById(R.id.btn_grant_role);
        cardMasterToggle = findViewById(R.id.card_master_toggle);
        ivStatusShield = findViewById(R.id.iv_status_shield);
        tvMasterTitle = findViewById(R.id.tv_master_title);
        tvMasterSubtitle = findViewById(R.id.tv_master_subtitle);
        switchMaster = findViewById(R.id.switch_master);
        cardModeAll = findViewById(R.id.card_mode_all);
        rbModeAll = findViewById(R.id.rb_mode_all);
        cardModeUnknown = findViewById(R.id.card_mode_unknown);
        rbModeUnknown = findViewById(R.id.rb_mode_unknown);
        layoutContactsWarning = findViewById(R.id.layout_contacts_warning);
        btnGrantContacts = findViewById(R.id.btn_grant_contacts);

        tvBlockedCount = findViewById(R.id.tv_blocked_count);
        btnClearHistory = findViewById(R.id.btn_clear_history);
        containerHistory = findViewById(R.id.container_history);
        tvEmptyHistory = findViewById(R.id.tv_empty_history);

        btnGrantRole.setOnClickListener(new ClickHandler(this, 0));

        // Toggle mestre
        // Persist first, then refresh the tile, then redraw. refreshUi reads the stored value
        // back, so the save has to come before the redraw.
        switchMaster.setOnCheckedChangeListener(new BlockingToggleListener(this, 0));
        // Tapping the card toggles the switch, which fires the listener above, so card and switch
        // share one path.
        cardMasterToggle.setOnClickListener(new ClickHandler(this, 1));

        // Modo
        View.OnClickListener pickAll = new ClickHandler(this, 2);
        // Card and radio button share one listener. Picking the mode that is already active just
        // writes the same value again.
        cardModeAll.setOnClickListener(pickAll);
        rbModeAll.setOnClickListener(pickAll);

        View.OnClickListener pickUnknown = new ClickHandler(this, 3);
        cardModeUnknown.setOnClickListener(pickUnknown);
        rbModeUnknown.setOnClickListener(pickUnknown);

        // The answer arrives in contactsPermissionLauncher, which redraws the screen.
        btnGrantContacts.setOnClickListener(new ClickHandler(this, 4));

        // Limpar histórico
        // Only the history is redrawn, since the toggle and mode do not change.
        btnClearHistory.setOnClickListener(new ClickHandler(this, 5));

        // First paint. It may call switchMaster.setChecked, which runs the toggle listener once
        // with the stored value.
        refreshUi();
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Redrawing on resume picks up role or permission changes made outside the app, for
        // example in system settings.
        refreshUi();
        // The action string must match the one used by whoever sends the broadcast, or history
        // never updates live.
        IntentFilter filter = new IntentFilter("br.com.solvafen.bloqueiachip.CALL_BLOCKED");
        // From API 33 a runtime receiver must declare its export state. RECEIVER_NOT_EXPORTED
        // limits delivery to broadcasts from this app and the system.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(callBlockedReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(callBlockedReceiver, filter);
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Pairs with the registration in onResume. Any exception, such as unregistering a receiver
        // that was never registered, is swallowed.
        try {
            unregisterReceiver(callBlockedReceiver);
        } catch (Exception ignored) {}
    }

    public final int dpToPx(int dp) {
        // The result is truncated, not rounded. For example, 2 dp at density 2.75 gives 5.5, which
        // becomes 5 px.
        return (int) (dp * getResources().getDisplayMetrics().density);
    }

    public final boolean isCallScreeningRoleHeld() {
        RoleManager rm = getSystemService(RoleManager.class);
        // A missing RoleManager counts as not holding the role, so the warning card stays visible.
        return rm != null && rm.isRoleHeld(RoleManager.ROLE_CALL_SCREENING);
    }

    public final void requestCallScreeningRole() {
        RoleManager rm = getSystemService(RoleManager.class);
        // If the role is unavailable, or RoleManager is missing, the user gets a toast and no
        // request is launched.
        if (rm != null && rm.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING)) {
            Intent intent = rm.createRequestRoleIntent(RoleManager.ROLE_CALL_SCREENING);
            callScreeningRoleLauncher.launch(intent);
        } else {
            Toast.makeText(this,
                            "Seu dispositivo não suporta a função de filtro de chamadas.",
                            Toast.LENGTH_LONG)
                    .show();
        }
    }

    public final void requestTileUpdate() {
        try {
            // Asks the system to bind the tile so it re-reads the state. Failures are ignored
            // because the preference is already saved.
            TileService.requestListeningState(
                    this,
                    new ComponentName(this, BlockerTileService.class));
        } catch (Exception ignored) {
        }
    }

    public final void refreshUi() {
        boolean hasRole = isCallScreeningRoleHeld();
        // Read straight from the preferences with their defaults: blocking counts as enabled and
        // the mode name as "ALL" when nothing is stored yet.
        boolean blockingEnabled = prefs.sharedPreferences.getBoolean("blocking_enabled", true);
        String modeName = prefs.sharedPreferences.getString("blocking_mode", "ALL");
        BlockMode mode = BlockModeParser.parse(modeName);
        boolean hasContactsPermission =
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS)
                        == PackageManager.PERMISSION_GRANTED;

        // ── Card de permissão (CallScreeningService) ──
        cardRoleWarning.setVisibility(hasRole ? View.GONE : View.VISIBLE);

        // ── Toggle mestre estado ──
        if (switchMaster.isChecked() != blockingEnabled) {
            switchMaster.setChecked(blockingEnabled);
        }

        // ── Status visual (verde / vermelho) ──
        int cSurface = ContextCompat.getColor(this, R.color.entry_surface);
        int cStroke = ContextCompat.getColor(this, R.color.entry_stroke);
        int cGreen = ContextCompat.getColor(this, R.color.green_500);
        int cRed = ContextCompat.getColor(this, R.color.error);
        int cRedLight = ContextCompat.getColor(this, R.color.error_light);
        int cRedStroke = ContextCompat.getColor(this, R.color.red_100);
        int cRedTextSecondary = ContextCompat.getColor(this, R.color.red_700);

        // There are three states. Enabled with the role shows the neutral card and green shield,
        // with a subtitle that depends on the mode. Enabled without the role shows red "waiting
        // for permission". Disabled, with or without the role, shows the "DESATIVADO" look.
        if (blockingEnabled && hasRole) {
            cardMasterToggle.setCardBackgroundColor(cSurface);
            cardMasterToggle.setStrokeColor(cStroke);
            ivStatusShield.setColorFilter(cGreen);
            tvMasterTitle.setText("Bloqueio ATIVO");
            tvMasterSubtitle.setText(mode == BlockMode.ALL
                    ? "Todas as chamadas do chip estão bloqueadas"
                    : "Bloqueando apenas números fora da agenda");
        } else if (blockingEnabled && !hasRole) {
            cardMasterToggle.setCardBackgroundColor(cRedLight);
            cardMasterToggle.setStrokeColor(ContextCompat.getColor(this, R.color.error_stroke));
            ivStatusShield.setColorFilter(cRed);
            tvMasterTitle.setText("Aguardando permissão");
            tvMasterSubtitle.setText("Toque em \"Ativar permissão\" acima para começar");
        } else {
            cardMasterToggle.setCardBackgroundColor(cRedLight);
            cardMasterToggle.setStrokeColor(cRedStroke);
            ivStatusShield.setColorFilter(cRedTextSecondary);
            tvMasterTitle.setText("Bloqueio DESATIVADO");
            tvMasterSubtitle.setText("Todas as ligações do chip estão liberadas");
        }

        // ── Seleção de modo (radio cards visuais) ──
        boolean isAll = mode == BlockMode.ALL;
        rbModeAll.setChecked(isAll);
        rbModeUnknown.setChecked(!isAll);

        int strokeSel = ContextCompat.getColor(this, R.color.green_500);
        int strokeDef = ContextCompat.getColor(this, R.color.border);
        int blueBg = ContextCompat.getColor(this, R.color.blue_50);
        int defaultBg = ContextCompat.getColor(this, R.color.surface);

        cardModeAll.setStrokeColor(isAll ? strokeSel : strokeDef);
        // The selected card gets a 2 dp green border and blue background. The other gets a 1 dp
        // default border and surface background.
        cardModeAll.setStrokeWidth(isAll ? dpToPx(2) : dpToPx(1));
        cardModeAll.setCardBackgroundColor(isAll ? blueBg : defaultBg);

        cardModeUnknown.setStrokeColor(isAll ? strokeDef : strokeSel);
        cardModeUnknown.setStrokeWidth(isAll ? dpToPx(1) : dpToPx(2));
        cardModeUnknown.setCardBackgroundColor(isAll ? defaultBg : blueBg);

        // ── Aviso de Contatos — só aparece se NÃO é modo ALL e não tem permissão ──
        boolean showContactsWarning = !isAll && !hasContactsPermission;
        layoutContactsWarning.setVisibility(showContactsWarning ? View.VISIBLE : View.GONE);

        // ── Histórico ──
        updateHistoryView();
    }

    public final void updateHistoryView() {
        java.util.List<BlockedCallRecord> history = prefs.readHistory();
        // The total comes from its own counter key rather than the list size, so the counter and
        // the number of rows listed need not match.
        int total = prefs.sharedPreferences.getInt("total_blocked_count", 0);

        // Singular only for exactly one: 1 gives "1 bloqueada", while 0 or 3 give "0 bloqueadas"
        // and "3 bloqueadas".
        tvBlockedCount.setText(total == 1 ? "1 bloqueada" : total + " bloqueadas");
        btnClearHistory.setVisibility(history.isEmpty() ? View.GONE : View.VISIBLE);

        // Cleared before the empty check so that repeated calls never duplicate rows and an
        // emptied history leaves no stale rows behind.
        containerHistory.removeAllViews();
        if (history.isEmpty()) {
            tvEmptyHistory.setVisibility(View.VISIBLE);
            return;
        }

        tvEmptyHistory.setVisibility(View.GONE);
        LayoutInflater inflater = LayoutInflater.from(this);
        // Formats as day/month/year, then the literal "às", then 24-hour hour:minute in the pt-BR
        // locale. It is created once per redraw, not once per row.
        java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd/MM/yyyy 'às' HH:mm", new java.util.Locale("pt", "BR"));

        for (BlockedCallRecord record : history) {
            // Passing the container with attach false gives the row its layout params. addView
            // below does the actual attaching.
            View itemView = inflater.inflate(R.layout.item_blocked_call, containerHistory, false);
            TextView tvNumber = itemView.findViewById(R.id.tv_item_number);
            TextView tvDate = itemView.findViewById(R.id.tv_item_date);
            TextView tvMode = itemView.findViewById(R.id.tv_item_mode);

            tvNumber.setText(record.number);
            tvDate.setText(sdf.format(new java.util.Date(record.timestamp)));
            // Records with any mode other than ALL are labelled "Desconhecido".
            tvMode.setText(record.mode == BlockMode.ALL ? "Todas" : "Desconhecido");
            containerHistory.addView(itemView);
        }
    }
}
