/*
 * Shows a tutorial dialog with a check icon plus confirm and cancel buttons, sized to 85% of the
 * display width. The checked flag starts false and toggles on each icon tap. Either button writes
 * it to the pref_pip preferences under key_check before dismissing, and confirm also calls the
 * listener. showIfNeed reads that key and shows the dialog only while it is false, so once true is
 * saved the dialog stays hidden.
 */
package pridalin.sis.com.pridalin.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import pridalin.sis.com.pridalin.R;

public class PipTutorialDialog extends Dialog {

    private SharedPreferences preferences;
    private String prefName = "pref_pip";
    private String keyCheck = "key_check";

    private boolean checked = false;

    private ConfirmListener confirmListener;

    public PipTutorialDialog(Context context) {
        super(context, R.style.Theme_AppCompat_Dialog_Alert);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_pip_tutorial, null, false);
        ImageView ivCheck = (ImageView) view.findViewById(R.id.ivCheck);
        Button btnConfirm = (Button) view.findViewById(R.id.btnConfirm);
        Button btnCancel = (Button) view.findViewById(R.id.btnCancel);

        preferences = context.getSharedPreferences(prefName, Context.MODE_PRIVATE);

        ivCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggling only changes memory and the icon; nothing is saved until a button is
                // pressed.
                checked = !checked;
                ivCheck.setImageResource(checked?R.drawable.item_cb_on:R.drawable.item_cb_off);
            }
        });
        btnConfirm.setOnClickListener(new PipTutorialConfirmClickListener(this));
        btnCancel.setOnClickListener(new PipTutorialCancelClickListener(this));

        setContentView(view);
        try {
            Display display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);

            Window window = getWindow();
            WindowManager.LayoutParams params = window.getAttributes();
            // E.g. a 1080 px wide display gives 918 px; the height is left as it is.
            params.width = (int) (point.x * 0.85);
            window.setAttributes(params);
        } catch (Exception e){
            e.printStackTrace();
        }

    }


    public void setConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    /**
     * Returns true when the dialog was shown, and false when the saved flag suppressed it.
     */
    public boolean showIfNeed() {
        boolean isChecked = preferences.getBoolean(keyCheck, false);
        if (!isChecked) {
            show();
        }
        return !isChecked;
    }


    public interface ConfirmListener {
        void onConfirm();
    }




    class PipTutorialCancelClickListener implements View.OnClickListener {
        final PipTutorialDialog pipTutorialDialog;

        PipTutorialCancelClickListener(PipTutorialDialog pipTutorialDialog) {
            this.pipTutorialDialog = pipTutorialDialog;
        }

        @Override
        public void onClick(View view) {
            // Cancel saves the flag too, so checking the icon and then cancelling also suppresses
            // later showings, while an untouched icon writes false.
            preferences.edit().putBoolean(keyCheck, checked).apply();
            dismiss();
        }
    }

    class PipTutorialConfirmClickListener implements View.OnClickListener {
        final PipTutorialDialog pipTutorialDialog;

        PipTutorialConfirmClickListener(PipTutorialDialog pipTutorialDialog) {
            this.pipTutorialDialog = pipTutorialDialog;
        }

        @Override
        public void onClick(View view) {
            // The flag is stored before the listener runs, so if the box was checked, showIfNeed
            // already returns false inside the listener.
            preferences.edit().putBoolean(keyCheck, checked).apply();
            if(pipTutorialDialog.confirmListener != null){
                pipTutorialDialog.confirmListener.onConfirm();
            }
            dismiss();
        }
    }



}
