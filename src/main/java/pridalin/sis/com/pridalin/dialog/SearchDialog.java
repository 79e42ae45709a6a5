/*
 * A non-cancelable loading dialog with one message line, which callers change through setContent
 * and must dismiss themselves.
 */
package pridalin.sis.com.pridalin.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import pridalin.sis.com.pridalin.R;

public class SearchDialog extends Dialog {

    private TextView loadingMessage;

    public SearchDialog(Context context) {
        super(context, R.style.Theme_AppCompat_Dialog_Alert);

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_search, null, false);
        loadingMessage = (TextView) view.findViewById(R.id.loading_message);

        setContentView(view);

        // Back presses and outside touches are ignored, so the dialog closes only through
        // dismiss().
        setCancelable(false);
    }

    public void setContent(String content) {
        loadingMessage.setText(content);
    }
}
