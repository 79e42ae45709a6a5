/*
 * Builds a single-choice dialog with a title, a list of option names shown with checkboxes, and
 * cancel and confirm buttons. The adapter keeps the selected row index, starting at 0; tapping a
 * row moves it and redraws the list so only that row's checkbox is checked. build creates a
 * non-cancellable AlertDialog from the inflated view, so only the buttons close it. Confirm
 * dismisses and passes the adapter's selected index to onChoose, and cancel dismisses and calls
 * onCancel. setTitle works any time after construction, since the title view is found in the
 * constructor.
 */
package pridalin.sis.com.pridalin.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import pridalin.sis.com.pridalin.R;

public class ChoosePipTypeDialog {
    private Dialog dialog;
    private Context context;
    private View view;
    private PipTypeAdapter adapter;
    private ChooseListener chooseListener;

    TextView titleTextView;
    ListView listView;
    Button cancelButton;
    Button confirmButton;

    public ChoosePipTypeDialog(Activity activity, String[] names) {
        context = activity;
        view = LayoutInflater.from(activity).inflate(R.layout.dialog_choose_pip, null, false);
        titleTextView = (TextView) view.findViewById(R.id.tvDialogTitle);
        listView = (ListView) view.findViewById(R.id.listView);
        cancelButton = (Button) view.findViewById(R.id.btnDialogCancel);
        confirmButton = (Button) view.findViewById(R.id.btnDialogConfirm);
        adapter = new PipTypeAdapter(activity, names);
        listView.setAdapter(adapter);
        cancelButton.setOnClickListener(new PipTypeCancelClickListener(this));
        confirmButton.setOnClickListener(new PipTypeConfirmClickListener(this));
    }

    public Dialog build() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        // Back key and outside taps do nothing, which leaves the two buttons as the only way out.
        builder.setCancelable(false);
        dialog = builder.create();
        return dialog;
    }

    public void setChooseListener(ChooseListener listener) {
        this.chooseListener = listener;
    }

    public void setTitle(String title) {
        titleTextView.setText(title);
    }

    public interface ChooseListener {
        void onCancel();

        void onChoose(int position);
    }

    class PipTypeConfirmClickListener implements View.OnClickListener {
        final ChoosePipTypeDialog chooseDialog;

        PipTypeConfirmClickListener(ChoosePipTypeDialog chooseDialog) {
            this.chooseDialog = chooseDialog;
        }

        @Override
        public void onClick(View view) {
            // The null check covers a click before build has run; the listener is still told.
            if (chooseDialog.dialog != null) {
                chooseDialog.dialog.dismiss();
            }
            if (chooseDialog.chooseListener != null) {
                // If no row was tapped this reports 0, the first option, even when the list has no
                // rows.
                chooseDialog.chooseListener.onChoose(adapter.getSelectedIndex());
            }
        }
    }

    class PipTypeCancelClickListener implements View.OnClickListener {
        final ChoosePipTypeDialog chooseDialog;

        PipTypeCancelClickListener(ChoosePipTypeDialog chooseDialog) {
            this.chooseDialog = chooseDialog;
        }

        @Override
        public void onClick(View view) {
            if (chooseDialog.dialog != null) {
                chooseDialog.dialog.dismiss();
            }
            if (chooseDialog.chooseListener != null) {
                chooseDialog.chooseListener.onCancel();
            }
        }
    }

    /**
     * 单选列表适配器
     */
    private class PipTypeAdapter extends BaseAdapter {
        private String[] optionArray;
        private LayoutInflater layoutInflater;
        /**
         * Only this field decides which checkbox is checked; the CheckBox state itself is
         * overwritten on every bind.
         */
        private int selectedIndex = 0;

        public PipTypeAdapter(Context context, String[] names) {
            optionArray = names;
            layoutInflater = LayoutInflater.from(context);
        }

        public int getSelectedIndex() {
            return selectedIndex;
        }

        @Override
        public int getCount() {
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
            PipTypeViewHolder viewHolder;
            // Row views are inflated once and their children cached in the tag for reuse.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.item_dialog_choose_pip_type, null);
                viewHolder = new PipTypeViewHolder();
                viewHolder.rootLayout = (LinearLayout) convertView.findViewById(R.id.llItem);
                viewHolder.optionNameTextView = (TextView) convertView.findViewById(R.id.tvName);
                viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (PipTypeViewHolder) convertView.getTag();
            }

            viewHolder.optionNameTextView.setText(optionArray[position]);

            // Each bind sets the checkbox explicitly, because a recycled row may still carry the
            // check of the row it showed before.
            if (position == selectedIndex) {
                viewHolder.checkBox.setChecked(true);
            } else {
                viewHolder.checkBox.setChecked(false);
            }

            // Taps go to the whole row. After the index moves, notifyDataSetChanged rebinds the
            // visible rows so the old checked row clears; e.g. selecting row 2 while row 0 is
            // checked unchecks 0 and checks 2.
            viewHolder.rootLayout.setOnClickListener(view -> {
                selectedIndex = position;
                notifyDataSetChanged();
            });

            return convertView;
        }


        class PipTypeViewHolder {
            TextView optionNameTextView;
            CheckBox checkBox;
            LinearLayout rootLayout;
        }
    }



}
