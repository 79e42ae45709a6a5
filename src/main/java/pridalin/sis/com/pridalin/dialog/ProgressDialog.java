/*
 * Shows a non-cancelable progress popup built from an inflated layout that holds a message and a
 * cancel button, and returns a handle the caller later uses to change the message and to close it.
 * showDialog fills the handle's fields and wires the cancel button so that it passes the handle to
 * the caller's CancelListener; the button does not close anything itself. Around show(), the
 * window is briefly made unfocusable so that the activity's system UI visibility can be copied
 * onto it.
 */
package pridalin.sis.com.pridalin.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import pridalin.sis.com.pridalin.R;

public class ProgressDialog {

    private static final String TAG = "ProgressDialog";

    private Activity activity;

    private Dialog dialog;

    private TextView contentText;

    /**
     * Builds the dialog, shows it at once and returns the handle, so it must be called on the UI
     * thread while the activity is alive.
     */
    public static ProgressDialog showDialog(Activity activity, String content,
                                            CancelListener cancelListener) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_progress, null, false);
        TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
        tvContent.setText(content);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        // Back presses and outside touches are ignored, so the popup ends only when the caller
        // calls dismiss(), typically from its CancelListener.
        builder.setCancelable(false);

        final Dialog dialog = builder.create();
        ProgressDialog progressDialog = new ProgressDialog();
        progressDialog.activity = activity;
        progressDialog.dialog = dialog;
        progressDialog.contentText = tvContent;
        view.findViewById(R.id.btn_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelListener.onCancel(progressDialog);
            }
        });
        // Keep the dialog unfocusable while showing so it can inherit the activity's system UI flags
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();

        // Runs after show() while the window is still unfocusable, so the dialog takes on the
        // activity's current flags instead of its own defaults.
        dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());

        // Focus is restored once the flags are copied so the cancel button can take input again.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        return progressDialog;
    }

    /**
     * Works only on a handle returned by showDialog, and is skipped while the activity is
     * finishing.
     */
    public void dismiss() {
        if (dialog != null && !activity.isFinishing()) {
            dialog.dismiss();
        }
    }

    /**
     * Rewrites the message of the dialog that is already showing, and does nothing on a handle
     * that showDialog did not fill.
     */
    public void updateContent(String content) {
        if (contentText != null) {
            contentText.setText(content);
        }
    }

    /**
     * The callback decides what cancelling means, including whether to call dismiss().
     */
    public interface CancelListener {

        void onCancel(ProgressDialog progressDialog);
    }
}
