/*
 * Lists the device settings fetched from the server and opens an editor for the row the user taps.
 * loadSettings fetches all settings, and SettingsLoadListener replaces settingsList and calls
 * enterSettingsMenu. EnterMenuListener then appends a local app-version row and refreshes the
 * list. Every row is a one-entry map from setting name to value, shared by reference with
 * SettingsAdapter. Edits come back through onActivityResult and are written into the matching row.
 * Back, Save and the system back key all run exitSettingsMenu, which calls Api.exitMenu and
 * finishes whether it succeeds or fails.
 */
package pridalin.sis.com.pridalin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import pridalin.sis.com.pridalin.dialog.BlockedDialog;
import pridalin.sis.com.pridalin.network.cmd.Api;
import pridalin.sis.com.pridalin.network.cmd.ResponseListener;
import pridalin.sis.com.pridalin.network.cmd.ResponseSetListener;
import pridalin.sis.com.pridalin.network.cmd.Responses;
import pridalin.sis.com.pridalin.util.Util;

public class SettingsActivity extends BaseActivity
        implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Key of the local version row, which shows no arrow and ignores taps.
     */
    private static final String VERSION = "Version";
    private static final int REQUEST_OPTION = 1;
    /**
     * Extra keys read by SettingOptionsActivity in its onCreate.
     */
    public static final String OPTION_NAME = "option_name";
    public static final String OPTION_VALUE = "option_value";

    /**
     * Reads settingsList by reference, so changes made by the activity appear after a notify call.
     */
    class SettingsAdapter extends RecyclerView.Adapter<SettingsAdapter.SettingViewHolder> {
        SettingsActivity activity;

        class SettingViewHolder extends RecyclerView.ViewHolder {
            final SettingsAdapter adapter;
            TextView nameText;
            TextView valueText;
            ImageView arrowIcon;
            public SettingViewHolder(SettingsAdapter adapter, @NonNull View itemView) {
                super(itemView);
                this.adapter = adapter;
                nameText = itemView.findViewById(R.id.tvName);
                valueText = itemView.findViewById(R.id.tvValue);
                arrowIcon = itemView.findViewById(R.id.ivEnter);
            }
        }

        private Context context;
        private List<HashMap<String, String>> items;

        public SettingsAdapter(SettingsActivity activity, Context context, List<HashMap<String, String>> items) {
            this.activity = activity;
            this.context = context;
            this.items = items;
        }

        @NonNull
        @Override
        public SettingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_settings, parent, false);
            return new SettingViewHolder(this, view);
        }

        /**
         * "Device Name" opens DeviceNameActivity; any other name except Version opens
         * SettingOptionsActivity and sets optionChanged, even if the user later cancels. Both
         * editors use REQUEST_OPTION, so their results are handled the same way.
         */
        private void handleItemClick(String name, String value) {
            Intent intent = null;
            if (name.equals(VERSION)) {
                return;
            } else if (name.equals("Device Name")) {
                intent = new Intent(context, DeviceNameActivity.class);
                intent.putExtra(OPTION_NAME, name);
                intent.putExtra(OPTION_VALUE, value);
                startActivityForResult(intent, REQUEST_OPTION);
            } else {
                optionChanged = true;
                intent = new Intent(context, SettingOptionsActivity.class);
                intent.putExtra(OPTION_NAME, name);
                intent.putExtra(OPTION_VALUE, value);
                startActivityForResult(intent, REQUEST_OPTION);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull SettingViewHolder holder, int position) {
            HashMap<String, String> item = items.get(position);
            // Each row map holds one entry, so the loop binds the first entry and breaks.
            for (Map.Entry<String, String> entry : item.entrySet()) {
                String name = entry.getKey();
                String value = entry.getValue();

                holder.nameText.setText(name);
                holder.valueText.setText(value);

                if (name.equals(VERSION)) {
                    holder.arrowIcon.setVisibility(View.INVISIBLE);
                } else {
                    holder.arrowIcon.setVisibility(View.VISIBLE);
                }

                holder.itemView.setOnClickListener(view -> {
                    handleItemClick(name, value);
                });
                break;
            }
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }
    }

    /**
     * Both outcomes finish the screen, so leaving never depends on exitMenu succeeding; the error
     * path also shows a toast.
     */
    class ExitMenuListener implements ResponseListener {
        @Override
        public void onError(String error) {
            handler.post(new ExitFailedRunnable());
        }

        class ExitFailedRunnable implements Runnable {
            @Override
            public void run() {
                hideBlockingDialog();
                showToast("Exit settings failed");
                finish();
            }
        }

        @Override
        public void onResponse(Responses.Response response) {
            hideBlockingDialog();
            finish();
        }
    }

    /**
     * On success it fills the list, then chains enterMenu. Nothing is shown until
     * EnterMenuListener adds the version row, and the dialog stays up across both calls.
     */
    class SettingsLoadListener implements ResponseSetListener {
        @Override
        public void onError(String error) {
            handler.post(new LoadSettingsFailedRunnable());
        }

        class LoadSettingsFailedRunnable implements Runnable {
            @Override
            public void run() {
                hideBlockingDialog();
                swipeRefreshLayout.setRefreshing(false);
                showToast("Load settings failed");

                finish();
            }
        }

        @Override
        public void onResponse(Responses.Settings response) {
            // Clearing first keeps a reload from duplicating rows or the previous version row.
            settingsList.clear();
            settingsList.addAll(response.param);

            enterSettingsMenu();
        }
    }

    /**
     * Success appends the version row; failure hides the dialog, shows a toast and closes the
     * screen.
     */
    class EnterMenuListener implements ResponseListener {
        @Override
        public void onError(String error) {
            handler.post(new EnterFailedRunnable());
        }

        class EnterFailedRunnable implements Runnable {
            @Override
            public void run() {
                hideBlockingDialog();
                showToast("Enter settings failed");

                finish();
            }
        }

        @Override
        public void onResponse(Responses.Response response) {
            hideBlockingDialog();
            addVersionItem();
        }
    }

    /**
     * Posted to the main thread after each successful load. Because loading clears the list first,
     * this row is always single and last.
     */
    class AddVersionRunnable implements Runnable {
        @Override
        public void run() {
            HashMap<String, String> item = new HashMap<>();
            item.put(VERSION, Util.getVersion(context));
            settingsList.add(item);

            swipeRefreshLayout.setRefreshing(false);
            adapter.notifyDataSetChanged();
        }
    }

    class BackClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            exitSettingsMenu();
        }
    }

    private ImageView backBtn;
    /**
     * Shared by the touch listeners of both buttons; a press on one button is timed from its own
     * ACTION_DOWN.
     */
    private long touchDownTime;
    private TextView saveBtn;
    private RecyclerView mRecyclerView;
    private Handler handler;
    private SettingsAdapter adapter;
    private BlockedDialog blockedDialog;
    private SwipeRefreshLayout swipeRefreshLayout;
    private List<HashMap<String, String>> settingsList;

    private Context context;

    private void showToast(String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Set once an options screen is opened and not reset here; exitSettingsMenu reads it.
     */
    private boolean optionChanged = false;

    private void setupViews() {
        handler = new Handler();
        blockedDialog = new BlockedDialog(context);

        settingsList = new ArrayList<>();
        adapter = new SettingsAdapter(this, context, settingsList);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
        mRecyclerView.setAdapter(adapter);

        swipeRefreshLayout.setOnRefreshListener(this);
        // Shows the refresh spinner while the first load runs; the swipe gesture itself stays
        // disabled.
        swipeRefreshLayout.setRefreshing(true);
        swipeRefreshLayout.setEnabled(false);

        loadSettings();

        backBtn.setOnTouchListener(new BackTouchListener());
        backBtn.setOnClickListener(new BackClickListener());

        // Save uses the same listeners as back, so it also exits the menu instead of sending
        // anything.
        saveBtn.setOnTouchListener(new BackTouchListener());
        saveBtn.setOnClickListener(new BackClickListener());
    }

    // Holding a button for more than 10 seconds toggles debug toasts
    class BackTouchListener implements View.OnTouchListener {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // For example, ACTION_UP 10001 ms after ACTION_DOWN toggles the flag, while 10000 ms
            // does not.
            switch(motionEvent.getAction()){
                case MotionEvent.ACTION_DOWN:
                    touchDownTime = System.currentTimeMillis();
                    break;
                case MotionEvent.ACTION_UP:
                    long current = System.currentTimeMillis();
                    if (current - touchDownTime > 10000L) {
                        App.showDebugToast = !App.showDebugToast;
                        showToast("Show Debug Toast:" + App.showDebugToast);
                    }
                    touchDownTime = 0L;
                    break;
            }
            // Returning false lets the click listener run too, so a long hold toggles the flag and
            // also exits the menu.
            return false;
        }
    }

    private void enterSettingsMenu() {
        Api.enterMenu(new EnterMenuListener());
    }

    /**
     * The App update runs before exitMenu is sent, and only when an options screen was opened
     * during this visit.
     */
    private void exitSettingsMenu() {
        showBlockingDialog();
        if (optionChanged) {
            App.updateTypeDeviceAndTarget();
        }
        Api.exitMenu(new ExitMenuListener());
    }

    private void loadSettings() {
        showBlockingDialog();
        Api.getAllSettings(new SettingsLoadListener());
    }

    private void addVersionItem() {
        handler.post(new AddVersionRunnable());
    }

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

    /**
     * Only RESULT_OK changes anything. The first row whose key equals the returned name takes the
     * new value through Map.Entry.setValue, which writes into that row's HashMap, and the list is
     * then redrawn.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_OPTION) {
            if (resultCode == RESULT_OK) {
                String itemName = data.getStringExtra("optionName");
                String itemValue = data.getStringExtra("optionValue");
                for (int i = 0; i < settingsList.size(); i++) {
                    Iterator<Map.Entry<String, String>> iterator = settingsList.get(i).entrySet().iterator();
                    if (iterator.hasNext()) {
                        Map.Entry<String, String> entry = iterator.next();
                        if (entry.getKey().equals(itemName)) {
                            entry.setValue(itemValue);
                            break;
                        }
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the system back key also goes through exitMenu before finishing.
        exitSettingsMenu();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window feature must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_settings);

        context = this;

        backBtn = findViewById(R.id.back);
        saveBtn = findViewById(R.id.saveBtn);
        swipeRefreshLayout = findViewById(R.id.swipeRefresh);
        mRecyclerView = findViewById(R.id.recyclerView);

        setupViews();
    }

    @Override
    public void onDisconnect() {
        // Finishes directly, without the exitMenu call made by the back paths.
        finish();
    }

    @Override
    public void onRefresh() {
        // Reruns the full load and enter-menu chain; the list is cleared when the new settings
        // arrive.
        loadSettings();
    }
}
