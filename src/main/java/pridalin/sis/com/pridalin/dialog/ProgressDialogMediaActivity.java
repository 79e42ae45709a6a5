/*
 * Shows a non-cancelable download popup with a title, a message, a horizontal progress bar and a
 * cancel button, and returns a handle for later updates. showDialog inflates the layout and stores
 * the views on the handle. It then builds a plain Dialog with a rounded style, shows it, copies
 * the activity's system UI flags and finally sets the window width. updateContent then rewrites
 * the message, picks the title from an id and, if asked, moves the bar. The cancel button only
 * reports the handle to the caller's CancelListener, and closing is left to dismiss().
 */
package pridalin.sis.com.pridalin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import pridalin.sis.com.pridalin.R;

public class ProgressDialogMediaActivity {

    private static final String TAG = "ProgressDialog";

    private Activity activity;

    private Dialog dialog;

    private TextView progressTv, dialogTitle;
    private ProgressBar horizantalProgressBar;

    public static ProgressDialogMediaActivity showDialog(Activity activity, String content,
                                                         CancelListener cancelListener) {


        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_progress_media_activity, null, false);
        TextView tvContent = (TextView) view.findViewById(R.id.tv_content);
        TextView dialogTitle = (TextView) view.findViewById(R.id.dialog_title);
        ProgressBar horizantalProgressBar = (ProgressBar) view.findViewById(R.id.horizontal_progress_bar);


        tvContent.setText(content);

        // The handle is filled before the dialog exists because the cancel lambda captures it.
        ProgressDialogMediaActivity progressDialog = new ProgressDialogMediaActivity();
        progressDialog.activity = activity;
        progressDialog.progressTv = tvContent;
        progressDialog.dialogTitle = dialogTitle;
        progressDialog.horizantalProgressBar = horizantalProgressBar;

        // Clicking passes the handle to the listener and does not dismiss by itself.
        view.findViewById(R.id.btn_dialog_cancel).setOnClickListener(view1 -> cancelListener.onCancel(progressDialog));

        // Uses a plain Dialog with a custom style instead of an AlertDialog builder, so the layout
        // set below is the whole content.
        Dialog dialog = new Dialog(activity, R.style.CustomAlertDialogRounded);
        progressDialog.dialog = dialog;
        dialog.setCancelable(false);
        // Set as non-cancelable and given its content before show(), so the first frame already
        // uses the full layout.
        dialog.setContentView(view);
        // Keep the dialog unfocusable while showing so it can inherit the activity's system UI flags
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();

        // Same flag-copy sequence as the simpler progress dialog: this happens after show() and
        // while the window is unfocusable, and focus is restored right after.
        dialog.getWindow().getDecorView().setSystemUiVisibility(activity.getWindow().getDecorView().getSystemUiVisibility());
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);


        Window window = progressDialog.dialog.getWindow();
        // Width is 40% of the screen, so a 1080-pixel-wide display gives 432 pixels.
        int width = (int) (view.getResources().getDisplayMetrics().widthPixels * 0.40);
        int height = (int) (view.getResources().getDisplayMetrics().heightPixels * 0.90);
        Log.e("build()@@@@@@@@", "width: " + width);
        Log.e("build()@@@@@@@@", "height: " + height);
        // Applied after show() so that the window's size replaces what the style gave it, and the
        // height follows the content.
        window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);

        return progressDialog;
    }

    public void dismiss() {
        if (dialog != null && !activity.isFinishing()) {
            dialog.dismiss();
        }
    }

    /**
     * The uniqueID must be non-null, since it is compared directly.
     */
    public void updateContent(String content, String uniqueID, boolean updateProgress, int progress) {
        if (progressTv != null) {
            progressTv.setText(content);
        }
        // The comparison ignores case. An id of "1" gives "Downloading File...", while any other
        // id such as "clip.mp4" gives "clip.mp4 Downloading".
        if (!uniqueID.equalsIgnoreCase("1"))
            dialogTitle.setText(uniqueID + " Downloading");
        else
            dialogTitle.setText("Downloading File...");

        // The bar moves only when updateProgress is true, so callers can refresh the text alone
        // and leave the bar where it was.
        if (updateProgress && horizantalProgressBar != null) {
            horizantalProgressBar.setProgress(progress);
        }
    }

    public interface CancelListener {

        void onCancel(ProgressDialogMediaActivity progressDialog);
    }
}
