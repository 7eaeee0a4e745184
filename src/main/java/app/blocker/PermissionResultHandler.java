/*
 * One callback type serves two MainActivity result launchers, and kind picks the behaviour when
 * the handler is built. Kind 0 handles the return from a launched activity and confirms when the
 * call-screening role is now held. Any other kind reads the result as a permission grant flag,
 * shows the outcome and then refreshes the UI.
 */
package app.blocker;

import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;

import br.com.solvafen.bloqueiachip.MainActivity;

/**
 * Trata o retorno dos pedidos feitos pela MainActivity; o campo
 * {@code kind} escolhe qual pedido está sendo respondido.
 */
public final class PermissionResultHandler implements ActivityResultCallback<Object> {

    public final int kind;
    public final MainActivity activity;

    public PermissionResultHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void onActivityResult(Object arg) {
        switch (kind) {
            case 0: { // retorno de uma Activity (ActivityResult)
                // The UI refreshes even when the role was declined; the toast only confirms
                // success.
                activity.refreshUi();
                if (activity.isCallScreeningRoleHeld()) {
                    Toast.makeText(activity, "Permissão ativada com sucesso!",
                            Toast.LENGTH_SHORT).show();
                }
                break;
            }
            default: { // pedido de READ_CONTACTS
                // Every kind other than 0 lands here, and unboxing expects a non-null Boolean
                // result.
                boolean granted = (Boolean) arg;
                if (granted) {
                    Toast.makeText(activity, "Acesso à agenda liberado!",
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity,
                            "Permissão de contatos necessária para identificar números da agenda.",
                            Toast.LENGTH_LONG).show();
                }
                activity.refreshUi();
                break;
            }
        }
    }
}
