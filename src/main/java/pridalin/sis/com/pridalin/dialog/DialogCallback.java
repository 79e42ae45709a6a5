package pridalin.sis.com.pridalin.dialog;

/**
 * Confirmation callback: onConfirmed must be implemented, and onCancelled does nothing by default.
 */
public abstract class DialogCallback {
    public DialogCallback() {
    }

    public abstract void onConfirmed();

    public void onCancelled() {
    }
}
