/*
 * Lets the user edit one named setting: the option_name extra becomes the title and is sent as the
 * setting type, and option_value fills the input with the cursor at its end. Save shows a blocking
 * dialog and sends the text through Api.setSettingType. On success it returns optionName and
 * optionValue with RESULT_OK and finishes; on failure it shows a toast and stays open. The back
 * button and onDisconnect just finish.
 */
package pridalin.sis.com.pridalin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import pridalin.sis.com.pridalin.dialog.BlockedDialog;
import pridalin.sis.com.pridalin.network.cmd.Api;
import pridalin.sis.com.pridalin.network.cmd.ResponseListener;
import pridalin.sis.com.pridalin.network.cmd.Responses;

public class DeviceNameActivity extends BaseActivity {
    private Context context;
    private TextView saveBtn;
    private EditText inputName;
    private ImageView backBtn;
    private String deviceName;
    private TextView titleTv;
    private String titleTxt;
    private BlockedDialog blockedDialog;
    private Handler handler;

    /**
     * Must run after onCreate has set context, titleTxt and deviceName; the option_value extra
     * must be present, because deviceName.length() is called on it.
     */
    private void initViews() {
        handler = new Handler();
        blockedDialog = new BlockedDialog(context);
        titleTv.setText(titleTxt);
        inputName.setText(deviceName);
        inputName.setSelection(deviceName.length());
        saveBtn.setOnClickListener(new SaveClickListener(this));
    }

    private void saveName() {
        // Read before the request, so the value returned on success is the exact text that was
        // sent, even if the field changes while waiting.
        final String name = inputName.getText().toString();
        showBlockedDialog();
        Api.setSettingType(titleTxt, name, new ResponseListener() {
            @Override
            public void onError(String errorMessage) {
                // Both callbacks post to handler, created on the main thread in initViews, so the
                // dialog, toast and finish all run there.
                handler.post(new SaveFailedRunnable());
            }

            @Override
            public void onResponse(Responses.Response response) {
                handler.post(new SaveSuccessRunnable());
            }

            class SaveFailedRunnable implements Runnable {
                @Override
                public void run() {
                    dismissBlockedDialog();
                    Toast.makeText(context, "save failed", Toast.LENGTH_SHORT).show();
                }
            }

            class SaveSuccessRunnable implements Runnable {
                @Override
                public void run() {
                    dismissBlockedDialog();
                    Intent data = new Intent();
                    data.putExtra("optionName", titleTxt);
                    data.putExtra("optionValue", name);
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });
    }

    private void showBlockedDialog() {
        // Skips showing when the screen is finishing or the dialog is already up, so a repeated
        // save tap shows one dialog.
        if (!isFinishing() && !blockedDialog.isShowing()) {
            blockedDialog.show();
        }
    }

    private void dismissBlockedDialog() {
        // Dismisses only while the screen is not finishing; the success path dismisses before
        // calling finish.
        if (!isFinishing()) {
            blockedDialog.dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_device_name);

        Intent intent = getIntent();
        titleTxt = intent.getStringExtra("option_name");
        deviceName = intent.getStringExtra("option_value");
        context = this;

        saveBtn = findViewById(R.id.tvSave);
        titleTv = findViewById(R.id.tvTitle);
        inputName = findViewById(R.id.etName);
        backBtn = findViewById(R.id.back);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onDisconnect();
            }
        });

        initViews();
    }

    @Override
    public void onDisconnect() {
        finish();
    }

    class SaveClickListener implements View.OnClickListener {
        final DeviceNameActivity activity;

        SaveClickListener(DeviceNameActivity deviceNameActivity) {
            this.activity = deviceNameActivity;
        }

        @Override
        public void onClick(View v) {
            activity.saveName();
        }
    }
}
