/*
 * Shows the choices for one setting, named by the "option_name" extra, and lets the user pick one.
 * The pick is sent to the server and handed back to the calling screen. onCreate reads the extras,
 * and setupViews creates the main-thread Handler and blocking dialog before loadOptions asks Api
 * for the choices. OptionsLoadListener builds OptionsAdapter on the Handler. When the response
 * says icons are used, initClientInfo and then downloadIcons fetch them on a background thread and
 * refresh each row. Save runs saveOption with the adapter's current value; on success it returns
 * that value with RESULT_OK and finishes.
 */
package pridalin.sis.com.pridalin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import pridalin.sis.com.pridalin.dialog.BlockedDialog;
import pridalin.sis.com.pridalin.network.cmd.Api;
import pridalin.sis.com.pridalin.network.cmd.ResponseListener;
import pridalin.sis.com.pridalin.network.cmd.ResponseSetOptionListener;
import pridalin.sis.com.pridalin.network.cmd.Responses;
import pridalin.sis.com.pridalin.network.download.Downloader;
import pridalin.sis.com.pridalin.network.download.Item;

public class SettingOptionsActivity extends BaseActivity {
    private static final String TAG = "SettingOptionsActivity";

    /**
     * Single-choice adapter whose selection is the option text held in currentValue. It starts as
     * the value passed in and becomes the tapped option; every row's radio state is recomputed
     * from it on bind.
     */
    class OptionsAdapter extends RecyclerView.Adapter<OptionsAdapter.OptionViewHolder> {
        private Context context;
        private String currentValue;
        private boolean haveIcon;
        private List<Responses.Option> options;
        /**
         * Rebuilt by setSelection with one entry per row position; it is written during binding
         * and not read in this file.
         */
        private HashMap<Integer, Boolean> selectedMap = new HashMap<>();

        SettingOptionsActivity activity;

        public OptionsAdapter(SettingOptionsActivity activity, Context context, String currentValue,
                              boolean haveIcon, List<Responses.Option> options) {
            this.activity = activity;
            this.context = context;
            this.currentValue = currentValue;
            this.haveIcon = haveIcon;
            this.options = options;
        }

        /**
         * Marks every position false, then sets id to checked. With 3 options, setSelection(1,
         * true) gives {0=false, 1=true, 2=false}.
         */
        private void setSelection(int id, boolean checked) {
            selectedMap.clear();
            for (int i = 0; i < getItemCount(); i++) {
                selectedMap.put(i , false);
            }
            selectedMap.put(id , checked);
        }
        @NonNull
        @Override
        public OptionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_setting_options, parent, false);
            return new OptionViewHolder(this, view);
        }

        /**
         * Returns the last tapped option, or the initial value if nothing was tapped; saveOption
         * sends this string.
         */
        public String getSelectedValue() {
            return currentValue;
        }

        @Override
        public void onBindViewHolder(@NonNull OptionViewHolder holder, int position) {
            // icon
            if (haveIcon) {
                holder.iconView.setVisibility(View.VISIBLE);
            } else {
                holder.iconView.setVisibility(View.GONE);
            }
            Responses.Option item = options.get(position);
            String optionValue = item.option;
            String iconPath = item.icon;

            Log.d(TAG, "onBindViewHolder currOptionValue: " + currentValue + " optionValue: " + optionValue);
            holder.optionText.setText(optionValue);

            // Exact, case-sensitive text match. A non-matching row is unchecked explicitly because
            // a recycled holder may still show a check.
            if (currentValue.equals(optionValue)) {
                holder.radioButton.setChecked(true);
                setSelection(position, true);
            } else {
                holder.radioButton.setChecked(false);
            }

            // Only changes the local choice and rebinds all rows, so the old row unchecks and the
            // tapped one checks; nothing reaches the server until Save.
            holder.itemView.setOnClickListener(view -> {
                currentValue = optionValue;
                notifyDataSetChanged();
            });

            // Loads from the local cache file, which may not exist yet; once downloadIcons saves
            // it, refreshIconItem rebinds the row and this load runs again.
            if (haveIcon) {
                String localIconPath = activity.buildIconPath(iconPath);
                activity.loadIcon(holder.iconView, localIconPath);
            }
        }

        @Override
        public int getItemCount() {
            return options != null ? options.size() : 0;
        }

        class OptionViewHolder extends RecyclerView.ViewHolder {
            OptionsAdapter adapter;
            ImageView iconView;
            TextView optionText;
            RadioButton radioButton;

            public OptionViewHolder(OptionsAdapter adapter, @NonNull View itemView) {
                super(itemView);
                this.adapter = adapter;
                iconView = itemView.findViewById(R.id.ivOptionIcon);
                optionText = itemView.findViewById(R.id.tvOption);
                radioButton = itemView.findViewById(R.id.rbSelect);
            }
        }
    }

    private ImageView backBtn;
    private TextView saveBtn;
    private TextView titleTv;
    private RecyclerView mRecyclerView;
    private OptionsAdapter adapter;
    private String optionName;
    private String optionValue;
    private Context context;
    private Handler handler;

    private BlockedDialog blockedDialog;

    /**
     * Keeps the server path from its last "/" onward and prefixes the cache dir. For example,
     * "/icons/set/red.png" becomes "<cacheDir>/red.png".
     */
    private String buildIconPath(String iconPath) {
        return getCacheDir().getAbsolutePath() + iconPath.substring(iconPath.lastIndexOf("/"));
    }

    /**
     * Glide's own disk cache is turned off, so every bind reads the cached file fresh and picks up
     * a newly downloaded icon.
     */
    private void loadIcon(ImageView iconView, String localIconPath) {
        Glide.with(context)
                .load(localIconPath)
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .into(iconView);
    }

    /**
     * Icons are downloaded only after setClientInfo succeeds; on error a toast is posted to the
     * main thread and no icons are fetched.
     */
    private void initClientInfo(List<Responses.Option> options) {
        Api.setClientInfo(new ResponseListener() {
            @Override
            public void onError(String error) {
                handler.post(new setClientInfoFailedRunnable());
            }

            @Override
            public void onResponse(Responses.Response response) {
                downloadIcons(options);
            }

            class setClientInfoFailedRunnable implements Runnable {
                @Override
                public void run() {
                    Toast.makeText(context, "setClient failed", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Downloads finish off the main thread, so the row update is posted to the Handler. The
     * position is the index in the same list the adapter was built from.
     */
    private void refreshIconItem(int position) {
        handler.post(() -> adapter.notifyItemChanged(position));
    }

    /**
     * One thread downloads the icons one after another with a blocking call. A failed download
     * leaves its row unrefreshed and the loop continues with the next option.
     */
    private void downloadIcons(List<Responses.Option> optionList) {
        Thread downloadThread = new Thread(() -> {
            for (int i = 0; i < optionList.size(); i++) {
                Responses.Option item = optionList.get(i);
                String iconPath = item.icon;
                // Placeholder icon names are never downloaded; the null check only guards this
                // test.
                if (iconPath != null && (iconPath.contains("icon-no.png") || iconPath.contains("icon_no.png"))) {
                    continue;
                }
                String localPath = buildIconPath(iconPath);
                Log.d(TAG, "downloadIcon options " +optionList.size() + " iconPath: " + iconPath);
                boolean result = Downloader.downloadFileSync(new Item(iconPath, new File(localPath)), null);
                if (result) {
                    Log.d(TAG, "downloadIcon ok. iconPath: " + iconPath);
                    refreshIconItem(i);
                }
            }
        });
        downloadThread.start();
    }

    /**
     * Must run after the views are found in onCreate. The Handler is created here on the main
     * thread, and every network callback in this class posts its UI work through it.
     */
    private void setupViews() {
        handler = new Handler();
        blockedDialog = new BlockedDialog(context);

        titleTv.setText(optionName);

        saveBtn.setOnClickListener(new SaveClickListener(this));

        loadOptions();
    }

    /**
     * The dialog stays up until OptionsLoadListener hides it, on success or on failure.
     */
    private void loadOptions() {
        showBlockingDialog();
        Api.getSettingOptions(optionName, new OptionsLoadListener(this));
    }

    /**
     * Skips a finishing activity and a dialog already showing, so repeated calls do not stack
     * dialogs.
     */
    private void showBlockingDialog() {
        if (!isFinishing()) {
            if (!blockedDialog.isShowing()) {
                blockedDialog.show();
            }
        }
    }

    private void hideBlockingDialog() {
        if (!isFinishing()) {
            blockedDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_setting_options);

        Intent intent = getIntent();
        optionName = intent.getStringExtra("option_name");
        optionValue = intent.getStringExtra("option_value");

        context = this;

        saveBtn = findViewById(R.id.tvSave);
        titleTv = findViewById(R.id.tvTitle);
        backBtn = findViewById(R.id.back);
        mRecyclerView = findViewById(R.id.recyclerView);

        setupViews();

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDisconnect();
            }
        });
    }

    /**
     * Does nothing until options have loaded and the adapter exists. selectedValue is captured
     * once, so the result returned on success is the value that was sent.
     */
    private void saveOption() {
        if (adapter != null) {
            String selectedValue = adapter.getSelectedValue();
            showBlockingDialog();
            Api.setSettingType(optionName, selectedValue, new ResponseListener() {
                @Override
                public void onError(String error) {
                    handler.post(new SaveFailedRunnable());
                }

                @Override
                public void onResponse(Responses.Response response) {
                    handler.post(new SaveSuccessRunnable());
                }

                class SaveFailedRunnable implements Runnable {
                    @Override
                    public void run() {
                        hideBlockingDialog();
                        Toast.makeText(context, "save failed", Toast.LENGTH_SHORT).show();
                    }
                }

                class SaveSuccessRunnable implements Runnable {
                    @Override
                    public void run() {
                        hideBlockingDialog();
                        Intent data = new Intent();
                        // These result keys differ from the incoming extras;
                        // SettingsActivity.onActivityResult reads "optionName" and "optionValue".
                        data.putExtra("optionName", optionName);
                        data.putExtra("optionValue", selectedValue);
                        setResult(RESULT_OK, data);
                        finish();
                    }
                }
            });
        }
    }

    class SaveClickListener implements View.OnClickListener {
        SettingOptionsActivity activity;

        SaveClickListener(SettingOptionsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            activity.saveOption();
        }
    }

    @Override
    public void onDisconnect() {
        // Finishes without setResult, so the caller receives RESULT_CANCELED and keeps its old
        // value.
        finish();
    }

    /**
     * Handles the option list response. Both outcomes are posted to the Handler so that the dialog
     * and RecyclerView are touched on the main thread.
     */
    class OptionsLoadListener implements ResponseSetOptionListener {
        SettingOptionsActivity activity;

        OptionsLoadListener(SettingOptionsActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onError(String error) {
            handler.post(new OptionsLoadFailedRunnable(this));
        }

        @Override
        public void onResponse(Responses.SettingOptions response) {
            handler.post(()-> {
                hideBlockingDialog();

                // The adapter exists only from here on, and its initial selection is the value
                // passed in by the caller.
                activity.adapter = new OptionsAdapter(activity,
                        activity.context, optionValue, response.haveIcon, response.options);
                activity.mRecyclerView.setLayoutManager(new LinearLayoutManager(activity.context));
                activity.mRecyclerView.setAdapter(activity.adapter);

                // Client info and icon downloads start only when the server reports icons for
                // these options.
                if (response.haveIcon) {
                    activity.initClientInfo(response.options);
                }
            });
        }

        /**
         * After a load failure the screen stays open with an empty list; pressing Save then does
         * nothing because adapter is null.
         */
        class OptionsLoadFailedRunnable implements Runnable {
            OptionsLoadListener listener;

            OptionsLoadFailedRunnable(OptionsLoadListener listener){
                this.listener = listener;
            }

            @Override
            public void run() {
                listener.activity.hideBlockingDialog();
                Toast.makeText(listener.activity.context, "load options failed", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
