/*
 * Shows a centred loading-layout dialog, with no dimming behind it, that the user cannot cancel by
 * back key or outside touch. show() clears any earlier cancel listener and swallows exceptions
 * from showing, while show(listener) attaches one and enableCancel lets the user cancel later.
 */
package pridalin.sis.com.pridalin.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.WindowManager;

import pridalin.sis.com.pridalin.R;

public class BlockedDialog extends Dialog {
    public BlockedDialog(Context context) {
        super(context, R.style.CustomLoadingDialog);
        setContentView(R.layout.dialog_loading);
        getWindow().getAttributes().gravity = Gravity.CENTER;
        setCanceledOnTouchOutside(false);
        WindowManager.LayoutParams layoutParams = getWindow().getAttributes();
        layoutParams.dimAmount = 0;
        getWindow().setAttributes(layoutParams);
        setCancelable(false);
    }

    public void enableCancel() {
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    @Override
    public void show() {
        setOnCancelListener(null);
        try {
            super.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void show(DialogInterface.OnCancelListener cancelListener) {
        // Both flags are reset here, so the listener runs only after enableCancel or an explicit
        // cancel() call.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
        setOnCancelListener(cancelListener);
        super.show();
    }
}
