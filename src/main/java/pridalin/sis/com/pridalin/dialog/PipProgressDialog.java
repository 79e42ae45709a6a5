/*
 * A dialog with its own title, content text and a confirm button, built from a custom layout. The
 * confirm button only forwards to the registered listener, if there is one, and does not dismiss,
 * so closing is left to the caller.
 */
package pridalin.sis.com.pridalin.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import pridalin.sis.com.pridalin.R;

public class PipProgressDialog extends Dialog {

    private TextView titleTextView;
    private TextView contentTextView;
    private Button confirmButton;
    private ConfirmListener confirmListener;

    public PipProgressDialog(Context context) {
        super(context, R.style.Theme_AppCompat_Dialog_Alert);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_pip_progress, null, false);
        titleTextView = (TextView) view.findViewById(R.id.tvTitle);
        contentTextView = (TextView) view.findViewById(R.id.tvContent);
        confirmButton = (Button) view.findViewById(R.id.btnConfirm);
        setContentView(view);

        confirmButton.setOnClickListener(new PipProgressConfirmClickListener(this));
    }

    public void setConfirmListener(ConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void setContent(String content) {
        contentTextView.setText(content);
    }

    /**
     * This String overload writes to the layout's title view. A call with a CharSequence not typed
     * as String resolves to Dialog.setTitle and sets the window title instead.
     */
    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    public interface ConfirmListener {
        void onConfirm();
    }


    class PipProgressConfirmClickListener implements View.OnClickListener {
        final PipProgressDialog pipProgressDialog;

        PipProgressConfirmClickListener(PipProgressDialog pipProgressDialog) {
            this.pipProgressDialog = pipProgressDialog;
        }

        @Override
        public void onClick(View view) {
            // With no listener set, tapping confirm does nothing at all.
            if(pipProgressDialog.confirmListener != null){
                pipProgressDialog.confirmListener.onConfirm();
            }
        }
    }



}
