/*
 * Shows a two-option chooser, watch now or save to device, and returns it already visible. One
 * shared click listener on both option rows and both icons swaps the selected and unselected
 * images and records the choice as 0 or 1. Confirm passes that choice to the listener and
 * dismisses, while cancel dismisses without telling the listener. The dialog is not cancellable,
 * so only these buttons close it unless cancel() is called in code.
 */
package pridalin.sis.com.pridalin.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import pridalin.sis.com.pridalin.R;

public class DownloadToDialog {
    private static final String TAG = "DownloadToDialog";

    public static Dialog showDialog(Activity activity, DownloadToListener downloadToListener) {
        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_download_to,null,false);
        final View watchNowViewTemp = view.findViewById(R.id.watch_now);
        final View saveToDeviceViewTemp = view.findViewById(R.id.save_to_device);
        final ImageView watchNowIconTemp = (ImageView)view.findViewById(R.id.watch_now_icon);
        final ImageView saveToDeviceIconTemp = (ImageView)view.findViewById(R.id.save_to_device_icon);
        // A one-element array lets the anonymous listener change a value held by the enclosing
        // method; 0 means watch now and 1 means save to device.
        final  int[] mSelection = new int[] { 0 };
        // Watch now starts selected, matching the initial 0.
        watchNowIconTemp.setImageResource(R.drawable.selected);
        saveToDeviceIconTemp.setImageResource(R.drawable.unselected);
        View.OnClickListener clickListener = new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                // Any click not on the watch-now row or icon counts as save to device. This holds
                // because only the four option views share this listener.
                if(v == watchNowViewTemp || v == watchNowIconTemp){
                    watchNowIconTemp.setImageResource(R.drawable.selected);
                    saveToDeviceIconTemp.setImageResource(R.drawable.unselected);
                    mSelection[0] = 0;
                }else{
                    saveToDeviceIconTemp.setImageResource(R.drawable.selected);
                    watchNowIconTemp.setImageResource(R.drawable.unselected);
                    mSelection[0] = 1;
                }
            }
        };
        watchNowViewTemp.setOnClickListener(clickListener);
        saveToDeviceViewTemp.setOnClickListener(clickListener);
        watchNowIconTemp.setOnClickListener(clickListener);
        saveToDeviceIconTemp.setOnClickListener(clickListener);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(view);
        // With cancelling off, DownloadToCancelListener runs only for a programmatic cancel().
        builder.setCancelable(false);
        builder.setOnCancelListener(new DownloadToCancelListener());
        final Dialog dialog = builder.create();
        view.findViewById(R.id.btn_dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Backing out of the choice reports nothing to downloadToListener.
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.btn_dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener gets 0 or 1, and it must be non-null because it is called directly.
                downloadToListener.onSelected(mSelection[0]);
                dialog.dismiss();
            }
        });
        // Set the dialog to not focusable (makes navigation ignore us adding the window)
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // Show the dialog with NavBar hidden.
        dialog.show();
        // Set the dialog to immersive
        dialog.getWindow().getDecorView().setSystemUiVisibility(
                activity.getWindow().getDecorView().getSystemUiVisibility());
        // Clear the not focusable flag
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);

        return dialog;
    }

    static class DownloadToCancelListener implements DialogInterface.OnCancelListener{

        @Override
        public void onCancel(DialogInterface dialog) {
            dialog.dismiss();
        }
    }
    public interface DownloadToListener{
        void onSelected(int position);
    }

}
