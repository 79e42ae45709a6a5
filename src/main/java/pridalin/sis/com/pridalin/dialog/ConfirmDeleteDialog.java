/*
 * Shows a title-and-message confirmation dialog from the delete layout and returns it already
 * visible. The two shorter overloads pass null button labels to the full one, which keeps the
 * layout's own text for any null or empty label. Confirm calls onConfirmed and cancel calls
 * onCancelled, each before dismissing. When cancelable is true, the back key or an outside tap
 * also ends in onCancelled through the cancel listener. After showing, the window is resized to
 * 40% of the display width.
 */
package pridalin.sis.com.pridalin.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import pridalin.sis.com.pridalin.R;

public class ConfirmDeleteDialog {
    private static final String TAG = "ConfirmDialog";

    public static Dialog showDialog(Activity activity, String title, String content, boolean cancelable, DialogCallback dialogCallback) {
        return showDialog(activity,title,content,cancelable,null,null,dialogCallback);
    }

    public static Dialog showDialog(Activity activity, String title, String content,boolean cancelable, String confirmText,DialogCallback dialogCallback) {
        return showDialog(activity,title,content,cancelable,null,confirmText,dialogCallback);
    }
    public static Dialog showDialog(Activity activity,String title,String content,boolean cancelable, String cancelText,String confirmText,DialogCallback dialogCallback){
        View view = LayoutInflater.from(activity).inflate(R.layout.delete_dialog_confirm,null,false);
        ((TextView)view.findViewById(R.id.tv_dialog_title)).setText(title);
        ((TextView)view.findViewById(R.id.tv_confirm_content)).setText(content);
        // TextUtils.isEmpty treats null and "" alike, so either one leaves the default button
        // label.
        if(!TextUtils.isEmpty(cancelText)){
            ((TextView)view.findViewById(R.id.btn_dialog_cancel)).setText(cancelText);
        }
        if(!TextUtils.isEmpty(confirmText)){
            ((TextView)view.findViewById(R.id.btn_dialog_confirm)).setText(confirmText);
        }
        Log.d(TAG, "Dialog title is:"+title+" content is:"+content);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        builder.setCancelable(cancelable);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // This runs on back key or outside touch only when cancelable is true. The
                // callback is called directly here and in both buttons, so it must not be null.
                dialogCallback.onCancelled();
                dialog.dismiss();
            }
        });
        // The buttons are wired after create because their handlers close over this dialog.
        final Dialog confirmDialog = builder.create();
        view.findViewById(R.id.btn_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogCallback.onCancelled();
                confirmDialog.dismiss();
            }
        });
        view.findViewById(R.id.btn_dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialogCallback.onConfirmed();
                confirmDialog.dismiss();
            }
        });
        // Set the dialog to not focusable (makes navigation ignore us adding the window)
        confirmDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // Show the dialog with NavBar hidden.
        confirmDialog.show();
        // Set the dialog to immersive
        confirmDialog.getWindow().getDecorView().setSystemUiVisibility(
                activity.getWindow().getDecorView().getSystemUiVisibility());
        // Clear the not focusable flag
        confirmDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        // Sizing happens after show, on the window that is now on screen.
        Window window = confirmDialog.getWindow();


        int width = (int)(view.getResources().getDisplayMetrics().widthPixels * 0.4);
        int height = (int)(view.getResources().getDisplayMetrics().widthPixels * 0.3);
        Log.e("build()@@@@@@@@","ConfirmDeleteDialog--width:---- " + width);
        Log.e("build()@@@@@@@@","ConfirmDeleteDialog--height:---- " + height);
        // Width is 40% of the display width, e.g. 1920 px gives 768; the height wraps the content.
        window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);

        return confirmDialog;
    }
}
