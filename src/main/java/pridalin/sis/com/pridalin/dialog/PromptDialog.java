/*
 * A dialog with a title, a message and one confirm button. The constructor inflates and wires the
 * layout, and the setters change the text or centering on the live views. A confirm click first
 * dismisses the dialog and then calls the optional ConfirmListener.
 */
package pridalin.sis.com.pridalin.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import pridalin.sis.com.pridalin.R;

public class PromptDialog extends Dialog {

    private TextView titleView;
    private TextView contentView;
    private Button confirmButton;

    private ConfirmListener confirmListener;

    public PromptDialog(Context context) {
        // Uses the AppCompat alert dialog theme from the app's resources.
        super(context, R.style.Theme_AppCompat_Dialog_Alert);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_prompt, null, false);
        titleView = (TextView) view.findViewById(R.id.tvTitle);
        contentView = (TextView) view.findViewById(R.id.tvContent);
        confirmButton = (Button) view.findViewById(R.id.btnConfirm);
        // The button is wired once here, and the listener it calls is looked up at click time, so
        // setConfirmListener can be called before or after showing.
        confirmButton.setOnClickListener(new ConfirmClickListener());

        setContentView(view);
    }

    public void setConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void setContent(String content) {
        contentView.setText(content);
    }

    /**
     * Centers the message text within its view.
     */
    public void setContentMiddle(){
        contentView.setGravity(Gravity.CENTER);
    }


    /**
     * This is an overload for String, not an override of Dialog.setTitle(CharSequence). Calls that
     * pass a String change the layout's title view and leave the window title alone.
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }

    class ConfirmClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            // The dialog is closed before the listener runs, so the callback starts with this
            // prompt already dismissed.
            PromptDialog.this.dismiss();

            if (confirmListener != null) {
                confirmListener.onConfirm();
            }
        }
    }

    /**
     * Called with no arguments after the prompt is dismissed. A null listener just means the click
     * only closes the dialog.
     */
    public interface ConfirmListener {

        void onConfirm();
    }
}
