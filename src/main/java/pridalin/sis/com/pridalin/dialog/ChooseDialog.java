/*
 * Builds a list dialog of labelled icons. The constructor inflates the layout and binds an adapter
 * over the names and drawable ids, build wraps the view in a non-cancellable Dialog half the
 * screen wide, and setChooseListener registers who hears the outcome. A tapped row dismisses the
 * dialog and reports its position through onChoose, while the close icon dismisses it and calls
 * onCancel. Only build fills the dialog field, so rows and the close icon act on the window that
 * build last created.
 */
package pridalin.sis.com.pridalin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import pridalin.sis.com.pridalin.R;

public class ChooseDialog {
    private Dialog dialog;
    private Context context;
    private View view;
    private ListViewAdapter adapter;
    private ChooseListener chooseListener;
    ImageView closeDialog;
    ListView listView;

    /**
     * drawableArray must hold at least as many ids as names has entries, because the adapter
     * counts rows by names and indexes the ids by the same position.
     */
    public ChooseDialog(Activity activity, String[] names,int[] drawableArray) {
        context = activity;
        view = LayoutInflater.from(activity).inflate(R.layout.dialog_choose, null, false);
        closeDialog = (ImageView) view.findViewById(R.id.close_dialog);
        listView = (ListView) view.findViewById(R.id.listView);
        adapter = new ListViewAdapter(context, names,drawableArray);
        listView.setAdapter(adapter);
        closeDialog.setOnClickListener(new CloseClickListener());
    }

    public void setTitle(String title) {
    }

    public Dialog build() {
        dialog = new Dialog(context, R.style.CustomAlertDialogRounded);
        dialog.setCancelable(false);
        dialog.setContentView(view);
        // Half the display width, e.g. 1080 px gives 540; the height stays WRAP_CONTENT.
        int width = (int)(view.getResources().getDisplayMetrics().widthPixels * 0.5);
        int height = (int)(view.getResources().getDisplayMetrics().heightPixels * 0.9);
        Log.e("build()@@@@@@@@","width: " + width);
        Log.e("build()@@@@@@@@","height: " + height);
        dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        return dialog;
    }

    public void setChooseListener(ChooseListener listener) {
        this.chooseListener = listener;
    }

    public interface ChooseListener {
        void onCancel();

        void onChoose(int position);
    }

    class CloseClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {

            // Both checks let the close icon work before build or setChooseListener have been
            // called.
            if(dialog != null){
                dialog.dismiss();
            }
            if(chooseListener != null){
                chooseListener.onCancel();
            }
        }
    }

    /**
     * 单选列表适配器
     */
    private class ListViewAdapter extends BaseAdapter {
        private String[] optionArray;
        private int[] drawableArray;
        private LayoutInflater layoutInflater;

        public ListViewAdapter(Context context, String[] names, int[] drawableArray) {
            optionArray = names;
            this.drawableArray = drawableArray;
            layoutInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // A null names array yields an empty list rather than a crash.
            return optionArray == null ? 0 : optionArray.length;
        }

        @Override
        public Object getItem(int position) {
            return optionArray[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MyViewHolder myViewHolder;
            // A row is inflated only when no recycled view is offered, and its child views are
            // cached in the tag so later binds skip findViewById.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.item_dialog_choose, null);
                myViewHolder = new MyViewHolder();
                myViewHolder.rootLayout = (LinearLayout) convertView.findViewById(R.id.llItem);
                myViewHolder.optionNameTv = (TextView) convertView.findViewById(R.id.tvName);
                myViewHolder.option_img = (ImageView) convertView.findViewById(R.id.option_img);
                convertView.setTag(myViewHolder);
            } else {
                myViewHolder = (MyViewHolder) convertView.getTag();
            }

            // The id is looked up by row position, so names[i] is shown with drawableArray[i].
            Drawable drawable = context.getResources().getDrawable(drawableArray[position]);

            myViewHolder.optionNameTv.setText(optionArray[position]);
            myViewHolder.option_img.setImageDrawable(drawable);

            // The listener is reattached on every bind because a recycled row view may have shown
            // another position, and the lambda captures this call's position. It calls dialog and
            // chooseListener directly, so build and setChooseListener must both have run before a
            // row is tapped.
            myViewHolder.rootLayout.setOnClickListener(view -> {
                dialog.dismiss();
                chooseListener.onChoose(position);
            });

            return convertView;
        }


        class MyViewHolder {
            TextView optionNameTv;
            ImageView option_img;
            LinearLayout rootLayout;
        }
    }



}
