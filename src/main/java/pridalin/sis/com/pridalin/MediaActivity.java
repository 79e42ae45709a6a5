/*
 * Browses the folders of a connected device, lists their entries, and lets the user download,
 * save, play, select and delete files. The whole flow is a chain of asynchronous Api commands.
 * After the write permission and local folders are set up, the screen enters folder-list mode,
 * sends client info, and then cds into rootDir. Each cd reply updates rootDir and triggers an ls.
 * Each subfolder in the listing gets its own ls to count its entries, then names are parsed to
 * timestamps, sorted, shown in MyAdpater, and thumbnails are fetched on another thread. Multi-file
 * downloads and deletes run on worker threads that block on each item until its callback flips a
 * flag. Shared state is rootDir, the checked flags on each FileInfo, fileInfoList,
 * pipFileInfoList, and the two cancel flags.
 */
package pridalin.sis.com.pridalin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import pridalin.sis.com.ffmpeg.Flide;
import pridalin.sis.com.pridalin.dialog.BlockedDialog;
import pridalin.sis.com.pridalin.dialog.ChooseDialog;
import pridalin.sis.com.pridalin.dialog.ConfirmDeleteDialog;
import pridalin.sis.com.pridalin.dialog.DialogCallback;
import pridalin.sis.com.pridalin.dialog.PipTutorialDialog;
import pridalin.sis.com.pridalin.dialog.ProgressDialogMediaActivity;
import pridalin.sis.com.pridalin.dialog.PromptDialog;
import pridalin.sis.com.pridalin.dialog.SearchDialog;
import pridalin.sis.com.pridalin.network.cmd.Api;
import pridalin.sis.com.pridalin.network.cmd.FileInfo;
import pridalin.sis.com.pridalin.network.cmd.ResponseListener;
import pridalin.sis.com.pridalin.network.cmd.Responses;
import pridalin.sis.com.pridalin.network.download.DownloadListener;
import pridalin.sis.com.pridalin.network.download.Downloader;
import pridalin.sis.com.pridalin.network.download.Item;
import pridalin.sis.com.pridalin.pip.VideoInfo;
import pridalin.sis.com.pridalin.pip.VideoSearchManager;
import pridalin.sis.com.pridalin.util.FileUtil;
import pridalin.sis.com.pridalin.util.Util;

/**
 * Handles clicks on the toolbar buttons and on list rows. onDisconnect is overridden from the base
 * class, so losing the connection stops downloads and closes the screen.
 */
public class MediaActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "MediaActivity";

    /**
     * Request codes. REQUEST_SETTINGS is handed to Util.openSettings, and when that returns,
     * onActivityResult runs the permission check again.
     */
    private static final int REQUEST_WRITE_PERMISSION = 2;
    private static final int REQUEST_SETTINGS = 3;

    /**
     * Current remote working directory. It starts at FileUtil.DR_ROOT and is replaced by the pwd
     * of each successful cd reply. isRoot, the title, refresh, and the folder paths used in
     * deleteFile all read it.
     */
    private String rootDir = FileUtil.DR_ROOT;
    /**
     * Set after the first failed cd, so the fixed fallback directory in EnterFolder.onError is
     * tried at most once.
     */
    private boolean isEnterfolder = false;
    /**
     * Scroll position of the list, saved when a folder is entered. It is applied only when
     * restoreScrollPosition is true, which onBackPressed sets before cd "..", so the parent
     * listing reopens where the user left it.
     */
    private int savedFirstVisible = 0;
    private int savedTopOffset = 0;
    private boolean restoreScrollPosition = false;

    private TextView titleTxt;

    private ImageView backImg;
    private ImageView deleteImg;

    private ImageView selectDeleteOption;

    private Button selectFiles;

    private ImageView downloadImg;

    private ListView listView;

    private SwipeRefreshLayout swipeRefreshLayout;

    private TextView progressTxt;

    private MyAdpater myAdpater;

    private BlockedDialog blockedDialog;

    private ProgressDialogMediaActivity progressDialog;
    private SearchDialog searchDialog;

    // Added to by the download thread and the list's binding on the UI thread.
    private List<FileInfo> fileInfoList = new CopyOnWriteArrayList<>();
    /**
     * FileInfo entries returned by the preview screen through onActivityResult, keyed by
     * localFolder plus localName. checkPipVideoStatus and findPipFileInfo search it.
     */
    private List<FileInfo> pipFileInfoList = new ArrayList<>();

    /**
     * Compared with requestCode in onActivityResult to accept a FileInfo returned under the extra
     * "aa".
     */
    private int pip_preview_result_code = 100;

    /**
     * The last toast shown. showToast cancels it before showing a new one, so quick messages
     * replace each other instead of queuing.
     */
    private Toast toast;

    /**
     * While true, a failed enter-folder-list or set-client-info still goes on to list rootDir, and
     * a failed exit-folder-list finishes the screen. When false, the first two failures finish
     * instead, and an exit failure leaves the screen open.
     */
    private boolean finishOnFailure = true;

    /**
     * clickOnFileDialog matches the chosen label against these entries by string equality, so
     * label text and order decide the action. The drawable at each index is the icon for the label
     * at the same index.
     */
    private final String[] detailOptionArrayWithoutPip = {"Download", "Download & Save to device", "Watch Now", "Save to device"};
    private final int[] drawableArrayWithoutPip = {R.drawable.download, R.drawable.download_save_to_device,
            R.drawable.item_play, R.drawable.download_save_to_device};

    /**
     * isFolderLoadCancelled is set when the blocked dialog is cancelled and stops the thumbnail
     * loop between files; openDirectory clears it. isDownloadCancelled is set by the progress
     * dialog's cancel, silences progress updates, and is cleared at the start of each download.
     */
    private boolean isFolderLoadCancelled;
    boolean isDownloadCancelled = false;

    /**
     * Parses folder names written as month-day-year into timestamps in updateData. Names that
     * don't match keep their timeStr.
     */
    SimpleDateFormat folderDateFormat = new SimpleDateFormat("MM-dd-yyyy");


    /**
     * Sets up the views and listeners, then checks the permission, which starts the whole
     * connect-and-list chain.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_media);
        titleTxt = (TextView) findViewById(R.id.title);
        backImg = (ImageView) findViewById(R.id.back);
        selectDeleteOption = (ImageView) findViewById(R.id.selectDelete);
        selectFiles = (Button) findViewById(R.id.selectFiles);
        downloadImg = (ImageView) findViewById(R.id.download);
        deleteImg = (ImageView) findViewById(R.id.delete);
        listView = (ListView) findViewById(R.id.media_list);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.media_swipe);
        myAdpater = new MyAdpater(this, this);
        listView.setAdapter(myAdpater);
        progressTxt = (TextView) findViewById(R.id.empty_view);
        listView.setOnItemClickListener(this);
        // Pull-to-refresh starts disabled, so the RefreshMedia listener fires only if the layout
        // is enabled.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setOnRefreshListener(new RefreshMedia(this));
        blockedDialog = new BlockedDialog(this);
        backImg.setOnClickListener(this);
        selectDeleteOption.setOnClickListener(this);
        downloadImg.setOnClickListener(this);
        deleteImg.setOnClickListener(this);
        selectFiles.setOnClickListener(this);
        checkWritePermission();
    }


    @Override
    public void onDisconnect() {
        Downloader.stop();
        finish();
    }

    /**
     * In select mode, a tap toggles the row's checked flag. On a folder, it saves the scroll
     * position and cds into it. On a file, it opens the options for that file.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        FileInfo fileInfo = myAdpater.getItem(position);

        Log.e("download ", "@@@ file info folder name : " + fileInfo.name);

        if (fileInfo == null) {
            return;
        }

        if (myAdpater.isSelectMode()) {

            myAdpater.getCheckedFiles();
            fileInfo.checked = !fileInfo.checked;
            myAdpater.notifyDataSetChanged();
        } else if (fileInfo.isFolder) {
            Log.d(TAG, "Enter Folder:" + fileInfo);
            // Entering a folder must not apply a position saved earlier; only back navigation
            // turns restoring on.
            restoreScrollPosition = false;
            savedFirstVisible = listView.getFirstVisiblePosition();
            savedTopOffset = 0;
            if (listView.getCount() > 0) {
                View firstChild = listView.getChildAt(0);
                // The offset is the first row's top minus the list's top padding. For example, a
                // row at -30 px with 0 padding saves -30, which setSelectionFromTop later uses to
                // restore a half-scrolled row.
                savedTopOffset = (firstChild == null)
                        ? 0 : firstChild.getTop() - listView.getPaddingTop();
            }
            openDirectory(fileInfo.name);
        } else {
            fileOptionDialog(fileInfo);
        }
    }

    /**
     * The watchdog is stopped while the permission prompt may be up, and createFolder restores it.
     * If the user refuses and cancels, the screen finishes without restoring it.
     */
    private void checkWritePermission() {
        App.stopWatchDog();
        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permission == PackageManager.PERMISSION_GRANTED) {
            createFolder();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    REQUEST_WRITE_PERMISSION);
        }
    }

    /**
     * Only the write-permission request is handled. A grant goes on to createFolder, and a denial
     * shows the dialog that offers Settings or quitting.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_WRITE_PERMISSION:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    createFolder();
                } else {
                    writePermissionDialog();
                }
                break;
        }
    }

    /**
     * The dialog can't be dismissed by touch or back, so the user must either open settings, which
     * re-checks the permission on return, or cancel, which finishes the screen.
     */
    private void writePermissionDialog() {
        new AlertDialog.Builder(this)
                .setTitle("Note")
                .setMessage("This function need Write Stroage Permission")
                .setPositiveButton("Settings", (dialog, which) -> Util.openSettings(MediaActivity.this, REQUEST_SETTINGS))
                .setNegativeButton("Cancel", (dialog, which) -> {
                    finish();
                    dialog.dismiss();
                })
                .setCancelable(false)
                .show();
    }


    /**
     * Non-video files only get a toast. For a video, when the preview is already downloaded or a
     * saved copy exists, the player opens whatever the App.isDeviceAdvanced flag and the status
     * checks return. Otherwise, only the first two options ("Download" and "Download & Save to
     * device") are offered.
     */
    private void fileOptionDialog(FileInfo fileInfo) {
        Log.d(TAG, "Click File:" + fileInfo);
        if (!fileInfo.isVideo) {
            showToast("Unknown file format");
        } else {
            if (App.isDeviceAdvanced) {
                if (FileUtil.isPreviewDownloaded(fileInfo) || isVideoLocalExist(fileInfo)) {

                    boolean isDeviceVideoAlreadyExist = checkDeviceVideoStatus(fileInfo);
                    boolean isPhoneVideoAlreadyExist = checkPipVideoStatus(fileInfo);
                    if (isDeviceVideoAlreadyExist && isPhoneVideoAlreadyExist) {
                        openVideoPlayActivity(fileInfo);
                    } else if (isDeviceVideoAlreadyExist) {
                        openVideoPlayActivity(fileInfo);
                    } else if (isPhoneVideoAlreadyExist) {
                        openVideoPlayActivity(fileInfo);
                    } else {
                        openVideoPlayActivity(fileInfo);
                    }
                } else {
                    String[] detailOptionArray = {detailOptionArrayWithoutPip[0], detailOptionArrayWithoutPip[1]};
                    int[] drawableArray = {drawableArrayWithoutPip[0], drawableArrayWithoutPip[1]};
                    showMediaDialog(detailOptionArray, drawableArray, fileInfo);
                }
            } else {
                if (FileUtil.isPreviewDownloaded(fileInfo) || isVideoLocalExist(fileInfo)) {
                    openVideoPlayActivity(fileInfo);
                } else {
                    String[] detailOptionArray = {detailOptionArrayWithoutPip[0], detailOptionArrayWithoutPip[1]};
                    int[] drawableArray = {drawableArrayWithoutPip[0], drawableArrayWithoutPip[1]};
                    showMediaDialog(detailOptionArray, drawableArray, fileInfo);
                }
            }
        }
    }


    /**
     * True only when localFilePath is set and a file exists at that path. A stale path to a
     * deleted copy counts as missing.
     */
    private boolean isVideoLocalExist(FileInfo fileInfo) {
        if (fileInfo.localFilePath != null) {
            File file = new File(fileInfo.localFilePath);
            if (file.exists())
                return true;
            else
                return false;
        } else {
            return false;
        }
    }

    /**
     * Downloads the remote file into its preview path. isSaveToDevice also copies it into the
     * downloads folder on success. isForPip then runs createPip instead of opening the player.
     * Callbacks may arrive off the UI thread, so every UI change is posted.
     */
    private void downloadVideo(FileInfo fileInfo, boolean isSaveToDevice, boolean isForPip) {
        // Cleared so that progress updates show for this new transfer even after an earlier
        // cancel.
        isDownloadCancelled = false;
        final String download = FileUtil.getCommonDownloadFolder(fileInfo) + "/";
        final String previewPath = FileUtil.getPreviewPath(fileInfo);

        Log.e("@@@@@ ", "download downloadFolder " + download);
        Log.e("@@@@@ ", "previewPath previewPath " + previewPath);
        Log.e("@@@@@ ", "previewPath ----- " + fileInfo.localFolder);

        if (TextUtils.isEmpty(download) || TextUtils.isEmpty(previewPath)) {
            showToast("Can't download this file");
            return;
        }


        File downloadFolder = new File(download);
        // The folder is created only when missing. If that fails, nothing is started.
        if (!downloadFolder.exists() && !downloadFolder.mkdirs()) {
            Log.e("@@@  method last @@ ", "last point ----- ");
            Log.d(TAG, "Create download folder error:" + download);
            showToast("Create download folder error");
            return;
        }

        // Pairs the remote name with the local preview file the Downloader writes to.
        Item item = new Item(fileInfo.name, new File(previewPath));
        Downloader.downloadFile(item, new DownloadListener() {
            // Time of the last progress update shown, used to throttle onProgress.
            long lastProgressTime = 0;

            @Override
            public void onBefore() {
                Log.e("@@@  onBefore @@ ", "onBefore ----- ");
                downloadProgress(fileInfo);
            }

            @Override
            public void onAfter() {
                Log.e("@@@  onAfter @@ ", "onAfter ----- ");
                dissmissProgressDialog();
            }

            @Override
            public void onError(String msg) {
                Log.e("@@@  onError @@ ", "onError ----- ");
                showToast("Downlaod failed:" + msg);
            }

            @Override
            public void onSuccess(Item item) {
                Log.e("@@@  onSuccess @@ ", "onSuccess ---z value-- " + isSaveToDevice);
                dissmissProgressDialog();
                // The copy runs before the UI runnable is posted, so localFilePath is already set
                // when openVideoPlayActivity picks the path.
                if (isSaveToDevice) {
                    saveFileToDevice(fileInfo);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        myAdpater.notifyDataSetChanged();
                        if (isForPip) {
                            createPip(fileInfo);
                        } else {
                            openVideoPlayActivity(fileInfo);
                        }
                    }
                });
            }

            @Override
            public void onCancel(Item item) {
                Log.e("@@@  onCancel @@ ", "onCancel ----- ");
                showToast("Download canceled");
            }

            @Override
            public void onProgress(Item item) {
                long current = System.currentTimeMillis();
                // Updates are throttled to about one every 200 ms and stop once cancel is pressed,
                // so the "Canceling..." text stays. For example, size 2,000,000 with progress
                // 500,000 gives 500,000*100/2,000,000 = 25, shown as "25%".
                if (current - lastProgressTime > 200 && !isDownloadCancelled) {
                    final long totalSize = item.size;
                    final long progress = item.progress;
                    int pro = 0;
                    if (totalSize > 0) {
                        pro = (int) (progress * 100 / totalSize);
                    }

                    Log.e("current progress", "@@@@@ " + pro);
                    // When the size is unknown (0 or less), the text shows "0%" and the bar value
                    // stays 0.
                    String progressText = (totalSize > 0 ? pro + "" : "0") + "%";
                    updateDownloadProgress(progressText, "1", pro);
                    lastProgressTime = current;
                }

            }
        });
    }

    /**
     * Needs the preview file on disk. On a background thread it reads the device video's info,
     * using the file's timestamp. It then asks VideoSearchManager for a phone video covering
     * recordTime to recordTime plus recordDuration. On a match, both infos and the pip output path
     * are stored on fileInfo; otherwise a prompt says nothing matched.
     */
    private void createPip(FileInfo fileInfo) {
        final String previewPath = FileUtil.getPreviewPath(fileInfo);
        if (TextUtils.isEmpty(previewPath) || !new File(previewPath).exists()) {
            showToast("Can't find the file:" + fileInfo);
            return;
        }

        new AsyncTask<Void, Void, Void>() {
            private VideoInfo deviceVideoInfo;
            private VideoInfo phoneVideoInfo;

            @Override
            protected Void doInBackground(Void... params) {
                deviceVideoInfo = VideoSearchManager.getDeviceVideoInfo(previewPath, fileInfo.timestamp);
                if (deviceVideoInfo != null) {
                    phoneVideoInfo = VideoSearchManager.getVideoFromPhone(MediaActivity.this,
                            deviceVideoInfo.recordTime, deviceVideoInfo.recordTime + deviceVideoInfo.recordDuration);
                }
                return null;
            }

            @Override
            protected void onPreExecute() {
                showSearchDialog();
                // The screen is kept on while the search runs and released in onPostExecute.
                addWindowFlag();
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Skips all UI work if the activity is closing by the time the search ends.
                if (!isFinishing()) {
                    dissmissSearchDialog();
                    clearWindowFlag();
                    if (phoneVideoInfo != null) {
                        fileInfo.deviceInfo = deviceVideoInfo;
                        fileInfo.phoneInfo = phoneVideoInfo;
                        fileInfo.pipVideoPath = FileUtil.getPipFile(fileInfo);
                    } else {
                        showDialog(getString(R.string.pip_not_match));
                    }
                }
            }
        }.execute();
    }

    private void clearWindowFlag() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }


    /**
     * Copies the downloaded preview into the common download folder. The file name is localFolder
     * with its last character replaced by "_", followed by localName. For example, "A1/" and
     * "v.mp4" give "A1_v.mp4". localFolder must be non-null and non-empty for that substring.
     */
    final void saveFileToDevice(FileInfo fileInfo) {
        final String download = FileUtil.getCommonDownloadFolder(fileInfo) + "/";
        final String previewPath = FileUtil.getPreviewPath(fileInfo);
        Log.e("@@@@@@111111 ", "download " + download);
        Log.e("@@@@@@111111 ", "previewPath " + previewPath);

        if (TextUtils.isEmpty(download) || TextUtils.isEmpty(previewPath)) {
            showToast("Can't save this file");
            return;
        }

        File downloadFolder = new File(download);
        if (!downloadFolder.exists() && !downloadFolder.mkdirs()) {
            Log.d(TAG, "save folder error:" + download);
            showToast("save folder error");
            return;
        }
        Log.d(TAG, "copyToSave downloadFolder :" + download);
        Log.d(TAG, "copyToSave fileInfo.localFolder :" + fileInfo.localFolder);
        Log.d(TAG, "copyToSave fileInfo.localName :" + fileInfo.localName);
        String localFolder = fileInfo.localFolder.substring(0, fileInfo.localFolder.length() - 1) + "_";
        String destPath = FileUtil.createDest(download, localFolder + fileInfo.localName);
        boolean result = FileUtil.copyFileTo(previewPath, destPath);
        // localFilePath is set only when the copy worked, so the player falls back to the preview
        // otherwise. fileInfoList is updated whatever the copy result is.
        if (result) {
            fileInfo.localFilePath = destPath;
        }
        fileInfoList.add(fileInfo);
        Log.d(TAG, "copyToSave fileInfo.localFilePath :" + fileInfo.localFilePath);
        Log.d(TAG, "copyToSave Device copy result:" + result);
        if (result) {
            // Tells the media store about the new file only when the copy succeeded.
            FileUtil.updateMediaStorage(App.context, destPath);
        }

    }

    /**
     * Posted to the UI thread. Does nothing once the dialog has been dismissed and its field set
     * to null.
     */
    final void updateDownloadProgress(String progress, String type, int pro) {
        runOnUiThread(() -> {
            if (progressDialog != null) {
                progressDialog.updateContent(progress, type, true, pro);
            }
        });
    }

    /**
     * Clears the field even when the activity is finishing, so later progress posts find null and
     * are skipped.
     */
    private void dissmissProgressDialog() {
        runOnUiThread(() -> {
            if (progressDialog != null && !isFinishing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        });
    }

    /**
     * Replaces any progress dialog still showing, so only one is tracked. The first cancel sets
     * isDownloadCancelled, broadcasts a fixed action through LocalBroadcastManager, and sends a
     * cancel command for the file. A second cancel only repeats the broadcast.
     */
    private void downloadProgress(FileInfo fileInfo) {
        if (progressDialog != null && !isFinishing()) {
            progressDialog.dismiss();
        }
        progressDialog = ProgressDialogMediaActivity.showDialog(this, "Downloading...", new ProgressDialogMediaActivity.CancelListener() {

            @Override
            public void onCancel(ProgressDialogMediaActivity dialog) {
                if (isDownloadCancelled) {
                    dialog.updateContent("Canceling...", "1", false, 0);

                    LocalBroadcastManager.getInstance(App.context).sendBroadcast(new Intent("com.timabvt.shotkampro.service.ConnectService.ACTION_GET_FILE_COMPLETE"));

                } else {
                    isDownloadCancelled = true;
                    dialog.updateContent("Canceling...", "1", false, 0);
                    LocalBroadcastManager.getInstance(App.context).sendBroadcast(new Intent("com.timabvt.shotkampro.service.ConnectService.ACTION_GET_FILE_COMPLETE"));

                    Api.cancelFileXfer(fileInfo.name, new CancelCmdListener());
                }

            }

            // Whether the cancel command succeeds or fails, the Downloader is stopped and the
            // progress dialog closed, so a failed cancel doesn't leave the dialog up.
            class CancelCmdListener implements ResponseListener {

                @Override
                public void onResponse(Responses.Response response) {
                    Log.d(TAG, "Cancel CMD sent OK");
                    Downloader.stop();
                    dissmissProgressDialog();

                }

                @Override
                public void onError(String error) {
                    showToast("Cancel CMD sent err:" + error);
                    Log.e(TAG, "Cancel CMD sent err:" + error);
                    Downloader.stop();
                    dissmissProgressDialog();
                }
            }
        });
    }

    /**
     * The blocked dialog becomes cancelable first, so the user can abort the thumbnail phase. On a
     * worker thread, it then gives parsable folder names a millisecond timeStr, sorts the list in
     * place by FileInfo's natural order, and hands it to updateMediaData.
     */
    private void updateData(List<FileInfo> fileInfos) {
        setBlockDialogCancelable();
        new Thread() {
            @Override
            public void run() {
                for (int i = 0; i < fileInfos.size(); i++) {
                    try {
                        // parse(String) needs only the leading text to match; any characters after
                        // the date are ignored.
                        Date date = folderDateFormat.parse(fileInfos.get(i).name);
                        Log.e("=============", "=========timestamp==========" + date.getTime());
                        fileInfos.get(i).timeStr = String.valueOf(date.getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                }

                Collections.sort(fileInfos);
                updateMediaData(fileInfos);
            }
        }.start();

    }

    /**
     * Clears the thumbnail cancel flag, shows the blocking dialog, and sends cd. EnterFolder
     * receives the reply and lists the new directory.
     */
    private void openDirectory(String dir) {
        isFolderLoadCancelled = false;
        setBlockDialog();
        Api.cd(dir, new EnterFolder(this));
    }

    /**
     * ShowProgress clears the adapter before the request, so an error leaves an empty list rather
     * than the previous folder's rows.
     */
    private void reloadMedia(final String dir) {
        runOnUiThread(new ShowProgress(this));
        Api.ls(dir, new ResponseListener() {
            @Override
            public void onError(String message) {
                showToast("List files failed:" + message);
                emptyDataSet();
            }

            @Override
            public void onResponse(Responses.Response response) {
                if (!response.isOK() || !(response instanceof Responses.LSFiles)) {
                    showToast("List files failed");
                    emptyDataSet();
                    return;
                }
                List<FileInfo> fileInfos = ((Responses.LSFiles) response).fileInfos;
                if (fileInfos != null) {
                    for (FileInfo fileInfo : fileInfos) {
                        // pwd is used later in downloadIDR to build each entry's remote thumbnail
                        // path.
                        fileInfo.pwd = dir;
                    }
                }
                // A reply without a listing shows as an empty folder.
                updateAdapter(fileInfos != null ? fileInfos : new ArrayList<>());
            }
        });
    }

    /**
     * Counts the entries of every subfolder with one ls each before showing the listing. A shared
     * countdown fires updateData once, after the last reply or error. For example, with 3 folders
     * the text goes 1/3, 2/3, 3/3, then data loads. With no folders, the data loads at once.
     */
    private void updateAdapter(List<FileInfo> fileInfos) {
        List<FileInfo> folders = new ArrayList<>();
        for (FileInfo fileInfo : fileInfos) {
            if (fileInfo.isFolder) {
                folders.add(fileInfo);
            }
        }

        if (folders.size() == 0) {
            updateData(fileInfos);
            return;
        }

        // One-element array so the anonymous listeners can decrement the shared count.
        final int[] remaining = {folders.size()};
        final int folderCount = folders.size();
        for (FileInfo folder : folders) {

            Log.e("@@@@----737 ", "name " + folder.name);
            Log.e("@@@@----737 ", "time " + folder.time);
            Log.e("@@@@----737 ", "timestamp " + folder.timestamp);
            Log.e("@@@@----737 ", "timeStr " + folder.timeStr);
            Log.e("=============", "===================");
            Api.ls(folder.name, new ResponseListener() {
                @Override
                public void onError(String message) {
                    remaining[0]--;
                    showDownloadProgress(folderCount - remaining[0], folderCount);
                    if (remaining[0] <= 0) {
                        updateData(fileInfos);
                    }
                }

                @Override
                public void onResponse(Responses.Response response) {
                    if (response.isOK() && response instanceof Responses.LSFiles
                            && ((Responses.LSFiles) response).fileInfos != null) {
                        // The count is set only on an OK LSFiles reply with a listing. On any
                        // other reply the folder keeps the count it already had.
                        folder.count = ((Responses.LSFiles) response).fileInfos.size();
                    }
                    remaining[0]--;
                    showDownloadProgress(folderCount - remaining[0], folderCount);
                    if (remaining[0] <= 0) {
                        updateData(fileInfos);
                    }
                }
            });
        }
    }

    /**
     * Runs on a worker thread and downloads the files one at a time, each with a fresh progress
     * dialog. Files whose preview is already present are not fetched again. After the loop, it
     * leaves select mode and shows a summary.
     */
    private void multiFileDownload(List<FileInfo> infos, boolean toDevice) {
        if (infos == null || infos.size() == 0) {
            Log.d(TAG, "doMutiDownload infos is null or empty.");
            return;
        }

        isDownloadCancelled = false;

        new Thread(() -> {
            final int count = infos.size();
            // Arrays let the download callbacks record errors and a cancel for the loop to read.
            int[] error = {0};
            boolean[] cancel = {false};
            int index = 0;

            for (FileInfo info : infos) {
                // Building the dialog must happen on the UI thread, so it is posted. Each file's
                // dialog replaces the previous one.
                runOnUiThread(() -> {
                    downloadProgress(info);
                });
                index++;
                if (FileUtil.isPreviewDownloaded(info)) {
                    // An existing preview counts as done. A device copy is made only when
                    // requested and checkDeviceVideoStatus doesn't report one already.
                    if (toDevice && !checkDeviceVideoStatus(info)) {
                        saveFileToDevice(info);
                    }
                    continue;
                }

                final String download = FileUtil.getDownloadFolder(info);
                final String previewPath = FileUtil.getPreviewPath(info);
                if (TextUtils.isEmpty(download) || TextUtils.isEmpty(previewPath)) {
                    showToast("Can't download this file");
                    error[0]++;
                    continue;
                }

                File downloadFolder = new File(download);
                if (!downloadFolder.exists() && !downloadFolder.mkdirs()) {
                    Log.d(TAG, "Create download folder error:" + download);
                    showToast("Create download folder error");
                    error[0]++;
                    continue;
                }

                // true means still running. onAfter sets it false. Nothing calls notify, so the
                // 200 ms timed wait below polls the flag.
                final boolean[] downloadDone = {true};
                final Item item = new Item(info.name, new File(previewPath));
                // 1-based position of this file, shown as "(3/5)" for the third of five.
                final int position = index;
                Log.d(TAG, "doMutiDownload count: " + index + " item: " + item);
                Downloader.downloadFile(item, new DownloadListener() {
                    long lastProgressTime = 0;

                    @Override
                    public void onBefore() {
                    }

                    @Override
                    public void onAfter() {
                        synchronized (downloadDone) {
                            downloadDone[0] = false;
                        }
                    }

                    @Override
                    public void onError(String msg) {
                        error[0]++;
                    }

                    @Override
                    public void onSuccess(Item item) {
                        Log.e(TAG, "onSuccess: @@ " + item.path + " @@ z value is @@ " + toDevice + "file info is @@ " + String.valueOf(info));
                        if (toDevice) {
                            saveFileToDevice(info);
                        }
                    }

                    @Override
                    public void onCancel(Item item) {
                        cancel[0] = true;
                    }

                    @Override
                    public void onProgress(Item item) {
                        long current = System.currentTimeMillis();
                        if (current - lastProgressTime > 200 && !isDownloadCancelled) {
                            final long totalSize = item.size;
                            final long progress = item.progress;
                            int pro = 0;
                            if (totalSize > 0) {
                                pro = (int) (progress * 100 / totalSize);
                            }

                            // Same percentage as pro. For example, 750 of 1,000 bytes shows "75%
                            // ".
                            String proMsg = (totalSize > 0 ? (progress * 100 / totalSize) + "" : "0") + "% ";
                            updateDownloadProgress(proMsg, "(" + position + "/" + count + ")", pro);
                            Log.d(TAG, "doMutiDownload onProgress pro: " + proMsg);
                            lastProgressTime = current;
                        }
                    }
                });
                // Wait until the download callback reports completion before the next file
                synchronized (downloadDone) {
                    while (downloadDone[0]) {
                        try {
                            downloadDone.wait(200);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // The cancel is checked only after the current file has finished, so the file in
                // flight always completes its callbacks first.
                if (cancel[0]) {
                    break;
                }
            }

            // A cancel takes precedence over errors in the summary. Two failures read "Download
            // complete, 2 file error."
            runOnUiThread(() -> {
                dissmissProgressDialog();
                leaveSelectMode();
                myAdpater.notifyDataSetChanged();
                if (cancel[0]) {
                    showToast("Download canceled");
                } else if (error[0] == 0) {
                    showToast("Download complete.");
                } else {
                    showToast(String.format(Locale.getDefault(), "Download complete, %d file error.", error[0]));
                }
            });

        }).start();

    }

    /**
     * Fills the adapter and restores the saved scroll position on the UI thread, then fetches
     * thumbnails on a separate thread. An empty list adds nothing, so the list stays cleared.
     */
    private void updateMediaData(final List<FileInfo> fileInfos) {
        Log.d("run", "Update Data:" + fileInfos.size());
        for (int i = 0; i < fileInfos.size(); i++) {
            Log.e("=============", "==========2222=========" + fileInfos.get(i).name);
        }

        runOnUiThread(() -> {
            if (fileInfos.size() > 0) {
                myAdpater.addAll(fileInfos);
            }
            progressTxt.setText("Empty here.");
            if (restoreScrollPosition) {
                // Restoring once and then zeroing the values and clearing the flag stops a later
                // listing from jumping to this position.
                listView.setSelectionFromTop(savedFirstVisible, savedTopOffset);
                savedTopOffset = 0;
                savedFirstVisible = 0;
                restoreScrollPosition = false;
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                downloadIDR(fileInfos);
            }
        }).start();

    }

    /**
     * Walks the listing and fetches each video's thumbnail synchronously, unless both the raw
     * thumb and the cached JPG already exist. After each entry it refreshes the list so new
     * thumbnails appear. It stops when the load is cancelled. At the root directory the walk
     * returns after the first video entry, with an empty list and without calling emptyDataSet.
     */
    private List<FileInfo> downloadIDR(final List<FileInfo> fileInfos) {
        List<FileInfo> files = new ArrayList<>();
        files.addAll(fileInfos);

        for (FileInfo fileInfo : fileInfos) {

            if (isFolderLoadCancelled) {
                break;
            }
            if (fileInfo.isVideo) {
                String downloadFolder = FileUtil.getLocalThumbFile(fileInfo);
                // Cached thumbnail name is the thumb path with every "/" turned into "_", plus
                // ".jpg", in the cache folder: "/sd/t/a" becomes "_sd_t_a.jpg". A fetch is skipped
                // only when both this file and the raw thumb exist.
                String fileName = Flide.getCacheDirPath() + File.separator + downloadFolder.replace("/", "_") + ".jpg";
                File local = new File(FileUtil.getLocalThumbFile(fileInfo));
                if (new File(fileName).exists() && local.exists()) {

                } else {
                    // The remote thumbnail path is the entry's pwd, then "/", then its name. For
                    // example, pwd "/x" and name "v" give "/x/v".
                    Item item = new Item(fileInfo.pwd + "/" + fileInfo.name, local);
                    boolean ok = Downloader.downloadThumbSync(item, null);
                    if (ok) {
                        Log.d(TAG, "IDR Download OK:" + local.getAbsolutePath());
                    } else {
                        Log.d(TAG, "Failed to download IDR file:" + local.getAbsolutePath());
                    }
                    if (isFolderLoadCancelled) {
                        break;
                    }
                }
                if (isRoot()) {
                    files.clear();
                    return files;
                }
            }
            files.remove(fileInfo);
            runOnUiThread(() -> myAdpater.notifyDataSetChanged());

        }
        // Ends the loading state: stops the refresh spinner, sets the placeholder text, and
        // dismisses the blocked dialog.
        emptyDataSet();
        return files;
    }

    /**
     * Logs the pipVideoPath of a stored pip entry whose pip file exists, or the file's own
     * pipVideoPath when there is none.
     */
    private void playPipVideo(FileInfo fileInfo) {
        FileInfo pipFileInfo = findPipFileInfo(fileInfo);

        Log.e("MediaActivity 1033", "playPipVideo: file info is @@ " + (pipFileInfo != null ? pipFileInfo.pipVideoPath : fileInfo.pipVideoPath));
    }

    /**
     * With no preview on disk, the preview is downloaded first with isForPip set, so createPip
     * runs on success. Otherwise createPip runs at once.
     */
    private void ensurePreviewThenPip(FileInfo fileInfo) {
        final String previewPath = FileUtil.getPreviewPath(fileInfo);
        if (TextUtils.isEmpty(previewPath) || !new File(previewPath).exists()) {
            downloadVideo(fileInfo, false, true);
        } else {
            createPip(fileInfo);
        }
    }

    /**
     * When the tutorial is shown, its confirm button continues to the pip step. When showIfNeed
     * reports it wasn't shown, the pip step starts immediately.
     */
    private void showPipTutorial(FileInfo fileInfo) {
        PipTutorialDialog dialog = new PipTutorialDialog(this);
        dialog.setConfirmListener(() -> ensurePreviewThenPip(fileInfo));
        if (!dialog.showIfNeed()) {
            ensurePreviewThenPip(fileInfo);
        }
    }

    private void showDialog(String message) {
        PromptDialog dialog = new PromptDialog(this);
        dialog.setContent(message);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Safe to call from worker threads because the work is posted to the UI thread.
     */
    private void showToast(String message) {
        runOnUiThread(() -> {
            if (toast != null) {
                toast.cancel();
            }
            toast = Toast.makeText(this, message, Toast.LENGTH_SHORT);
            toast.show();
        });
    }


    /**
     * Cancelling the dialog only sets isFolderLoadCancelled. Requests already sent still complete.
     */
    private void showBlockDialog() {
        if (!isFinishing() && !blockedDialog.isShowing()) {
            blockedDialog.show((dialog) -> isFolderLoadCancelled = true);
        }
    }

    public static void launch(Activity context) {
        context.startActivity(new Intent(context, MediaActivity.class));
    }

    /**
     * Called once the listing has arrived, so the user can cancel during the thumbnail phase but
     * not during cd or ls.
     */
    private void setBlockDialogCancelable() {
        if (!isFinishing()) {
            blockedDialog.enableCancel();
        }
    }

    private boolean isBlockDialogActive() {
        return blockedDialog != null ? blockedDialog.isShowing() : false;
    }

    /**
     * Returning from Settings re-checks the permission. A pip result replaces any stored entry
     * with the same folder and name, then is appended. Breaking straight after remove keeps the
     * for-each loop from throwing ConcurrentModificationException.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_SETTINGS) {
            checkWritePermission();
        } else if (requestCode == pip_preview_result_code && resultCode == RESULT_OK && data != null) {

            FileInfo infoClone = data.getParcelableExtra("aa");
            for (FileInfo pipInfo : pipFileInfoList) {
                if (pipInfo.localFolder != null && pipInfo.localFolder.equals(infoClone.localFolder) &&
                        pipInfo.localName != null && pipInfo.localName.equals(infoClone.localName)) {
                    pipFileInfoList.remove(pipInfo);
                    break;
                }
            }

            pipFileInfoList.add(infoClone);
            if (myAdpater != null) {
                myAdpater.notifyDataSetChanged();
            }

        }
    }

    /**
     * Posted so it can be called from network callbacks.
     */
    private void setBlockDialog() {
        runOnUiThread(() -> {
            progressTxt.setText("Loading...");
            showBlockDialog();
        });
    }

    private void setTitle() {
        runOnUiThread(new ChangeTitle(this));
    }

    private boolean isInSelectMode() {
        return myAdpater.isSelectMode();
    }

    /**
     * "/" always counts as root. Otherwise the directory is compared with DR_ROOT after removing
     * every "/", so "/a/b/" and "/a/b" match.
     */
    private boolean isRoot() {
        if (!rootDir.equals("/")) {
            return FileUtil.DR_ROOT.replaceAll("/", "").equals(rootDir.replace("/", ""));
        } else {
            return true;
        }
    }

    /**
     * Checked in order: a blocking dialog refuses back, select mode is left, the root exits
     * folder-list mode and closes, and anywhere else goes up one level with the scroll position
     * restored.
     */
    @Override
    public void onBackPressed() {
        if (isBlockDialogActive()) {
            showToast("Please wait...");
        } else if (isInSelectMode()) {
            leaveSelectMode();
        } else if (isRoot()) {
            exitFolderListMode();
        } else {
            restoreScrollPosition = true;
            openDirectory("..");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.download:
                multiFileDownloadDialog();
                break;
            case R.id.delete:
                showDeleteDialog();
                break;
            case R.id.selectDelete:
                enterSelectMode(true);
                break;
            case R.id.selectFiles:
                enterSelectMode(false);
                break;
        }
    }

    /**
     * Read by MyAdpater.getView to decide whether rows show the delete checkbox or the download
     * checkbox.
     */
    public boolean isDeleteClick = false;

    /**
     * The log shows the value from before this call. The download button appears only below the
     * root; delete is always offered.
     */
    private void enterSelectMode(boolean isDeleteClick) {
        Log.e("@@@@isDeleteClick", "enterSelectMode: " + this.isDeleteClick);
        this.isDeleteClick = isDeleteClick;
        myAdpater.startSelectMode();
        selectDeleteOption.setVisibility(View.GONE);
        selectFiles.setVisibility(View.GONE);
        downloadImg.setVisibility(!isRoot() ? View.VISIBLE : View.GONE);
        deleteImg.setVisibility(View.VISIBLE);
    }


    /**
     * The download button is visible only inside a folder (see enterSelectMode), so its visibility
     * shows which entry button to bring back. It must be read before it is hidden a few lines
     * below.
     */
    private void leaveSelectMode() {
        myAdpater.endSelectMode();
        if (downloadImg.getVisibility() == View.VISIBLE) {
            selectDeleteOption.setVisibility(View.GONE);
            selectFiles.setVisibility(View.VISIBLE);
        } else {
            selectDeleteOption.setVisibility(View.VISIBLE);
            selectFiles.setVisibility(View.GONE);
        }
        downloadImg.setVisibility(View.GONE);
        deleteImg.setVisibility(View.GONE);
    }


    /**
     * Does nothing on an empty list. It needs at least one checked row before asking for
     * confirmation.
     */
    private void showDeleteDialog() {
        if (myAdpater.getCount() == 0) {
            return;
        }

        final List<FileInfo> selected = myAdpater.getCheckedFiles();
        if (selected.size() > 0) {
            ConfirmDeleteDialog.showDialog(this, "Warning", "Are you sure you want to delete?",
                    true, "Delete", new DialogCallback() {
                        @Override
                        public void onConfirmed() {
                            deleteFile(selected);
                        }

                    });
        } else {
            showToast("Select files, then delete.");
        }
    }

    /**
     * Choice 0 downloads only. Any other choice also saves copies to the device.
     */
    private void multiFileDownloadDialog() {
        if (myAdpater.getCount() == 0) {
            return;
        }

        final List<FileInfo> selected = myAdpater.getCheckedFiles();
        if (selected.size() == 0) {
            showToast("Select files, then download.");
            Log.d(TAG, "confirmMutiDownload select none.");
            return;
        }

        ChooseDialog dialog = new ChooseDialog(this, new String[]{"Download", "Download & Save to Device"}, drawableArrayWithoutPip);
        dialog.setTitle("Download to:");
        dialog.setChooseListener(new ChooseDialog.ChooseListener() {
            @Override
            public void onChoose(int index) {
                if (index == 0) {
                    multiFileDownload(selected, false);
                } else {
                    multiFileDownload(selected, true);
                }
            }

            @Override
            public void onCancel() {

            }
        });
        dialog.build().show();

    }


    /**
     * Restores the watchdog stopped in checkWritePermission. If the local folders can't be
     * created, the screen finishes.
     */
    private void createFolder() {
        App.restoreWatchDog();
        boolean result = FileUtil.initFolder();
        if (result) {
            enterSession();
        } else {
            showToast("Can't create folder:" + FileUtil.ROOT);
            finish();
        }
    }

    private void enterSession() {
        enterFolderListMode();
    }

    /**
     * Dispatches on the label text of the chosen option. "Save to device" copies the existing
     * preview and then plays it.
     */
    private void clickOnFileDialog(String selectedStr, FileInfo fileInfo) {
        Log.e("selected str ", "@@@@@ " + selectedStr);

        if (selectedStr.equals(detailOptionArrayWithoutPip[0])) {
            downloadVideo(fileInfo, false, false);
        } else if (selectedStr.equals(detailOptionArrayWithoutPip[1])) {
            downloadVideo(fileInfo, true, false);
        } else if (selectedStr.equals(detailOptionArrayWithoutPip[2])) {
            openVideoPlayActivity(fileInfo);
        } else if (selectedStr.equals(detailOptionArrayWithoutPip[4])) {
            playPipVideo(fileInfo);
        } else if (selectedStr.equals(detailOptionArrayWithoutPip[3])) {
            saveFileToDevice(fileInfo);
            myAdpater.notifyDataSetChanged();
            openVideoPlayActivity(fileInfo);
        } else {
            Log.e(TAG, "handleDialogClickItem item no match.");
        }
    }

    /**
     * Deletes the checked entries one by one on a worker thread and waits for each reply before
     * the next. The cancel button only sets a flag, which is checked after the current reply. When
     * done, a summary is shown, select mode is left, and the dialog closes.
     */
    private void deleteFile(List<FileInfo> infos) {
        final boolean[] cancel = {false};
        final ProgressDialogMediaActivity progressDialog = ProgressDialogMediaActivity.showDialog(this, "Deleteing...",
                (dialog) -> {
                    cancel[0] = true;
                    dialog.updateContent("Canceling...", "1", false, 0);
                });

        new Thread() {
            @Override
            public void run() {
                final int[] deleteCount = new int[1];
                final int[] errorCount = new int[1];
                final int total = infos.size();
                // Incremented inside the posted runnable, so the counter follows the order the
                // updates were posted.
                final int[] index = {0};
                for (FileInfo fileInfo : infos) {
                    runOnUiThread(() -> {
                        index[0]++;
                        progressDialog.updateContent(index[0] + "/" + total +
                                " Deleting...", "1", false, 0);
                    });

                    final boolean[] completedCallback = {true};
                    // Folders are sent as rootDir joined with the name by a single "/". For
                    // example, "/x" or "/x/" with "A" gives "/x/A". Files are sent by bare name.
                    String file = fileInfo.isFolder ?
                            (rootDir.endsWith("/") ? rootDir : rootDir + "/") + fileInfo.name : fileInfo.name;
                    Api.delete(file, new ResponseListener() {
                        @Override
                        public void onError(String message) {
                            errorCount[0]++;
                            synchronized (completedCallback) {
                                completedCallback[0] = false;
                            }
                        }

                        @Override
                        public void onResponse(Responses.Response response) {
                            // Any reply, whatever its status, counts as deleted and removes the
                            // row.
                            deleteCount[0]++;
                            synchronized (completedCallback) {
                                completedCallback[0] = false;
                            }
                            runOnUiThread(() -> myAdpater.remove(fileInfo));
                        }
                    });
                    // The local thumbnail is removed right after the command is sent, whatever the
                    // result.
                    deleteThumb(fileInfo);
                    // Wait until the delete command is answered before the next file
                    synchronized (completedCallback) {
                        while (completedCallback[0]) {
                            try {
                                completedCallback.wait(200);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    if (cancel[0]) {
                        break;
                    }
                }
                runOnUiThread(() -> {
                    if (cancel[0]) {
                        showToast("Delete canceled");
                    } else {
                        if (errorCount[0] > 0) {
                            showToast(" Deleted:" + deleteCount[0] + " failed:" + errorCount[0]);
                        } else {
                            showToast("Delete success");
                        }
                    }
                    leaveSelectMode();
                    progressDialog.dismiss();
                });
            }
        }.start();
    }

    /**
     * Removes only the file at getLocalThumbFile's path, if present.
     */
    private void deleteThumb(FileInfo info) {
        File file = new File(FileUtil.getLocalThumbFile(info));
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Prefers the saved device copy over the preview. Opens the player with "path" and "name"
     * extras only if that file exists; otherwise shows a toast.
     */
    private void openVideoPlayActivity(FileInfo fileInfo) {

        String path;
        if (fileInfo.localFilePath != null) {
            path = fileInfo.localFilePath;
        } else {
            path = FileUtil.getPreviewPath(fileInfo);
        }
        Log.e("openVideoPlayActivity", "openVideoPlayActivity: file info is @@ " + path);
        if (!TextUtils.isEmpty(path) && new File(path).exists()) {
            Intent intent = new Intent(this, NewVideoPlayActivity.class);
            intent.putExtra("path", path);
            intent.putExtra("name", fileInfo.name);
            startActivity(intent);
        } else {
            showToast("Can't find the file:" + fileInfo);
        }
    }

    private void showMediaDialog(final String[] detailOptionArray, final int[] drawableArray, final FileInfo fileInfo) {
        ChooseDialog dialog = new ChooseDialog(this, detailOptionArray, drawableArray);
        dialog.setTitle("Menu");
        dialog.setChooseListener(new ChooseDialog.ChooseListener() {
            @Override
            public void onChoose(int index) {
                // The index is turned back into its label, so clickOnFileDialog decides by the
                // text and not by position.
                clickOnFileDialog(detailOptionArray[index], fileInfo);
            }

            @Override
            public void onCancel() {

            }
        });
        dialog.build().show();
    }

    /**
     * Shows the blocking dialog, then asks the device to enter folder-list mode. Success continues
     * to initClientInfo; failure follows finishOnFailure.
     */
    private void enterFolderListMode() {
        showBlockDialog();
        Api.enterFolderList(new ResponseListener() {
            @Override
            public void onError(String msg) {
                showToast("Can't enter folder list:" + msg);
                dismissBlockDialog();
                if (finishOnFailure) {
                    initClientInfo();
                } else {
                    finish();
                }
            }

            @Override
            public void onResponse(Responses.Response response) {
                initClientInfo();
            }
        });
    }

    /**
     * On success the screen always closes. A failure closes it only while finishOnFailure is true.
     */
    private void exitFolderListMode() {
        showBlockDialog();
        Api.exitFolderList(new ResponseListener() {
            @Override
            public void onError(String msg) {
                showToast("Can't exit folder list:" + msg);
                dismissBlockDialog();
                if (finishOnFailure) {
                    finish();
                }
            }

            @Override
            public void onResponse(Responses.Response response) {
                dismissBlockDialog();
                finish();
            }
        });
    }

    /**
     * Last step before the first listing. Both outcomes open rootDir unless finishOnFailure is
     * false and the call failed.
     */
    private void initClientInfo() {
        Api.setClientInfo(new ResponseListener() {
            @Override
            public void onError(String error) {
                Log.d(TAG, "setClientInfo:onError:" + error);
                dismissBlockDialog();
                if (finishOnFailure) {
                    openDirectory(rootDir);
                } else {
                    finish();
                }
            }

            @Override
            public void onResponse(Responses.Response response) {
                Log.d(TAG, "setClientInfo:" + response.toString());
                dismissBlockDialog();
                openDirectory(rootDir);
            }
        });
    }

    /**
     * The first entry in fileInfoList with the same localName decides the result, which
     * FileUtil.isDeviceVideoExist computes for the target. With no match, the result is false. The
     * folder is not compared.
     */
    private boolean checkDeviceVideoStatus(FileInfo target) {
        for (FileInfo fileInfo : fileInfoList) {
            Log.e(TAG, "checkDeviceVideoStatus: isvideo exist file name AAAAAA " + target.localName);
            Log.e(TAG, "checkDeviceVideoStatus: isvideo exist localFolder nameAAAAAAAAA" + target.localFolder);
            Log.e(TAG, "checkDeviceVideoStatus: isvideo exist file localFilePathAAAAAAA" + target.localFilePath);
            Log.e(TAG, "checkDeviceVideoStatus: isvideo exist file localFilePathAAAAAAA" + target.timestamp);
            Log.e(TAG, "checkDeviceVideoStatus: isvideo exist file localFilePathAAAAAAA" + target.time);

            Log.e(TAG, "checkDeviceVideoStatus: isvideo exist file name BBBBBBBB" + fileInfo.localName);
            Log.e(TAG, "checkDeviceVideoStatus: isvideo exist localFolder nameBBBBBB" + fileInfo.localFolder);
            Log.e(TAG, "checkDeviceVideoStatus: isvideo exist file localFilePathBBBBBB" + fileInfo.localFilePath);
            Log.e(TAG, "checkDeviceVideoStatus: isvideo exist file localFilePathBBBBBB" + fileInfo.timestamp);
            Log.e(TAG, "checkDeviceVideoStatus: isvideo exist file localFilePathBBBBBB" + fileInfo.time);
            if (fileInfo.localName != null && fileInfo.localName.equals(target.localName)) {
                return FileUtil.isDeviceVideoExist(target);
            }
        }
        return false;
    }

    /**
     * Matches by localName only and checks the stored pip entry's file, not the target's.
     */
    private boolean checkPipVideoStatus(FileInfo target) {
        for (FileInfo pipInfo : pipFileInfoList) {
            if (pipInfo.localName != null && pipInfo.localName.equals(target.localName)) {
                return FileUtil.isPipVideoExist(pipInfo);
            }
        }
        return false;
    }

    /**
     * Needs both folder and name to match. Entries whose pip file is gone are skipped and the
     * search goes on.
     */
    private FileInfo findPipFileInfo(FileInfo target) {
        for (FileInfo pipInfo : pipFileInfoList) {
            if (pipInfo.localFolder != null && pipInfo.localFolder.equals(target.localFolder) &&
                    pipInfo.localName != null && pipInfo.localName.equals(target.localName)) {
                if (FileUtil.isPipVideoExist(pipInfo)) {
                    return pipInfo;
                }
            }
        }
        return null;
    }

    /**
     * Any exception from dismiss is printed and ignored.
     */
    protected void dismissBlockDialog() {
        if (!isFinishing()) {
            try {
                blockedDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows, for example, "[2/3] Loading..." while subfolders are being counted.
     */
    protected void showDownloadProgress(int progress, int total) {
        runOnUiThread(() -> progressTxt.setText("[" + progress + "/" + total + "] Loading..."));
    }

    protected void emptyDataSet() {
        runOnUiThread(() -> {
            swipeRefreshLayout.setRefreshing(false);
            progressTxt.setText("Empty here");
            dismissBlockDialog();
        });
    }

    /**
     * Created on first use and reused afterwards, keeping its content text.
     */
    private void showSearchDialog() {
        if (!isFinishing()) {
            if (searchDialog == null) {
                searchDialog = new SearchDialog(this);
                searchDialog.setContent("Combining videos (takes up to 60 seconds)");
            }
            searchDialog.show();
        }
    }

    private void dissmissSearchDialog() {
        if (!isFinishing() && searchDialog != null && searchDialog.isShowing()) {
            searchDialog.dismiss();
        }
    }

    private void addWindowFlag() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Lists the current rootDir again without a cd.
     */
    class RefreshMedia implements SwipeRefreshLayout.OnRefreshListener {

        final MediaActivity mediaActivity;

        RefreshMedia(MediaActivity mediaActivity) {
            this.mediaActivity = mediaActivity;
        }

        @Override
        public void onRefresh() {
            mediaActivity.reloadMedia(rootDir);
        }
    }


    /**
     * Holds the FileInfo rows. Checked state lives on each FileInfo, not in the views, so it
     * survives view recycling and is read directly by getCheckedFiles.
     */
    class MyAdpater extends ArrayAdapter<FileInfo> {
        final MediaActivity mediaActivity;
        private LayoutInflater layoutInflater;
        private boolean inSelectMode = false;

        public MyAdpater(MediaActivity mediaActivity, Context context) {
            super(context, 0);
            this.mediaActivity = mediaActivity;
            layoutInflater = LayoutInflater.from(context);
        }

        public void startSelectMode() {
            inSelectMode = true;
            notifyDataSetChanged();
        }

        /**
         * Unchecking everything makes the next select session start empty.
         */
        public void endSelectMode() {
            inSelectMode = false;
            uncheckAll();
        }

        public boolean isSelectMode() {
            return inSelectMode;
        }

        public void uncheckAll() {
            int count = this.getCount();
            for (int i = 0; i < count; ++i) {
                FileInfo fileInfo = getItem(i);
                if (fileInfo != null) {
                    fileInfo.checked = false;
                }
            }
            notifyDataSetChanged();
        }

        /**
         * Returns the checked rows in list order as a new list.
         */
        public List<FileInfo> getCheckedFiles() {
            List<FileInfo> selected = new ArrayList<>();
            int count = this.getCount();
            for (int i = 0; i < count; ++i) {
                FileInfo fileInfo = getItem(i);
                if (fileInfo != null && fileInfo.checked) {
                    selected.add(fileInfo);
                }
            }
            return selected;
        }

        /**
         * Rows are recycled, so hideItem first resets every optional part. Folders show their
         * entry count. Files show a thumbnail, size and time. Outside select mode, videos also get
         * a play icon if the preview is present, or a download icon if it isn't. The checkbox
         * column shown follows isDeleteClick.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutSetUp layoutSetUp = null;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.media_list_folder_item, parent, false);

                layoutSetUp = new LayoutSetUp(this);
                layoutSetUp.typeIcon = (ImageView) convertView.findViewById(R.id.item_icon);
                layoutSetUp.itemName = (TextView) convertView.findViewById(R.id.item_name);
                layoutSetUp.view = convertView.findViewById(R.id.item_file_info);
                layoutSetUp.itemSize = (TextView) convertView.findViewById(R.id.item_size);
                layoutSetUp.itemTime = (TextView) convertView.findViewById(R.id.item_time);
                layoutSetUp.itemCount = (TextView) convertView.findViewById(R.id.item_count);
                layoutSetUp.downloadImg = (ImageView) convertView.findViewById(R.id.item_download);
                layoutSetUp.playImg = (ImageView) convertView.findViewById(R.id.item_play);
                layoutSetUp.isSelectImgForDownload = (ImageView) convertView.findViewById(R.id.item_checkbox_download);
                layoutSetUp.isSelectImgForDelete = (ImageView) convertView.findViewById(R.id.item_checkbox_for_delete);
                convertView.setTag(layoutSetUp);
            } else {
                layoutSetUp = (LayoutSetUp) convertView.getTag();
            }
            layoutSetUp.hideItem();
            FileInfo fileInfo = getItem(position);
            if (fileInfo != null) {
                if (fileInfo.name == null) {
                    // The placeholder is written into the FileInfo itself, so later uses see "N/a"
                    // too.
                    fileInfo.name = "N/a";
                }
                // Every "/" is removed for display, so "A/" shows as "A".
                layoutSetUp.itemName.setText(fileInfo.name.replaceAll("/", ""));
                if (fileInfo.isFolder) {
                    layoutSetUp.typeIcon.setImageResource(R.drawable.item_folder);
                    layoutSetUp.itemCount.setVisibility(View.VISIBLE);
                    layoutSetUp.itemCount.setText(fileInfo.count + " files");
                } else {
                    if (fileInfo.isVideo) {
                        String downloadFolder = FileUtil.getLocalThumbFile(fileInfo);
                        String fileName = Flide.getCacheDirPath() + File.separator + downloadFolder.replace("/", "_") + ".jpg";


                        Log.d("@@@@@@@@@@@", "getView: localThumbFile@@@@IDR " + downloadFolder);
                        Log.d("@@@@@@@@@@@", "getView: localThumbFile@@@@ JPG" + fileName);

                        File local = new File(fileName);

                        // Thumbnail priority: the cached JPG loaded with Glide at 100x100, then
                        // the raw thumb through Flide, then the default video icon.
                        if (new File(fileName).exists()) {
                            Log.d("@@@@@@@@@@@", "getView: localThumbFile@@@@#### " + local.getAbsolutePath());
                            Glide.with(MediaActivity.this).load(Uri.fromFile(new File(fileName))).apply(new RequestOptions().override(100, 100)).into(layoutSetUp.typeIcon);
                        } else if (new File(downloadFolder).exists()) {
                            Log.d("@@@@@@@@@@@", "getView: localThumbFile@@@@--- " + downloadFolder);
                            Flide.with(mediaActivity).load(downloadFolder)
                                    .placeHolder(R.drawable.item_video_def)
                                    .error(R.drawable.item_video_def)
                                    .into(layoutSetUp.typeIcon);
                        } else {
                            layoutSetUp.typeIcon.setImageResource(R.drawable.item_video_def);
                        }
                    } else {
                        layoutSetUp.typeIcon.setImageResource(R.drawable.item_unknown);
                    }
                    layoutSetUp.view.setVisibility(View.VISIBLE);
                    layoutSetUp.itemSize.setText(fileInfo.sizeStr);
                    layoutSetUp.itemTime.setText(fileInfo.timeStr);
                    if (!inSelectMode) {
                        if (fileInfo.isVideo) {
                            Log.e(TAG, "getView: DDDDDDD" + FileUtil.ROOT + "downloads/" + fileInfo.localFolder.substring(0, fileInfo.localFolder.length() - 1) + "_" + fileInfo.localName);

                            Log.e(TAG, "getView: DDDDDDD" + new File(FileUtil.ROOT + "downloads/" + fileInfo.localFolder.substring(0, fileInfo.localFolder.length() - 1) + "_" + fileInfo.localName).exists());
                            Log.e(TAG, "getView: DDDDDDD" + FileUtil.PREVIEW_FOLDER + fileInfo.localPreviewName);
                            if (FileUtil.isPreviewDownloaded(fileInfo)) {


                                // A saved copy found under ROOT + "downloads/" is recorded as
                                // localFilePath, and App.isDeviceAdvanced is set to true.
                                if (new File(FileUtil.ROOT + "downloads/" + fileInfo.localFolder.substring(0, fileInfo.localFolder.length() - 1) + "_" + fileInfo.localName).exists()) {
                                    fileInfo.localFilePath = FileUtil.ROOT + "downloads/" + fileInfo.localFolder.substring(0, fileInfo.localFolder.length() - 1) + "_" + fileInfo.localName;
                                    fileInfoList.add(fileInfo);
                                    App.isDeviceAdvanced = true;
                                }
                                fileInfoList.add(fileInfo);

                                boolean isDeviceVideoAlreadyExist = mediaActivity.checkDeviceVideoStatus(fileInfo);
                                boolean isPhoneVideoAlreadyExist = mediaActivity.checkPipVideoStatus(fileInfo);

                                // Both flags true shows the pip-and-save icon; only the device
                                // copy shows the save icon; only the pip entry shows the pip icon;
                                // neither shows plain play.
                                if (isDeviceVideoAlreadyExist && isPhoneVideoAlreadyExist) {
                                    layoutSetUp.playImg.setImageResource(R.drawable.item_pip_save_play);
                                } else if (isDeviceVideoAlreadyExist) {
                                    layoutSetUp.playImg.setImageResource(R.drawable.item_save_play);
                                } else if (isPhoneVideoAlreadyExist) {
                                    layoutSetUp.playImg.setImageResource(R.drawable.item_pip_play);
                                } else {
                                    layoutSetUp.playImg.setImageResource(R.drawable.item_play);
                                }

                                layoutSetUp.playImg.setVisibility(View.VISIBLE);
                            } else {
                                layoutSetUp.downloadImg.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }
                Log.e("isDeleteClick", "getView: " + isDeleteClick);
                if (isDeleteClick) {
                    ImageView deleteImg = layoutSetUp.isSelectImgForDelete;
                    ImageView downloadImg = layoutSetUp.isSelectImgForDownload;
                    deleteImg.setVisibility(inSelectMode ? View.VISIBLE : View.GONE);
                    downloadImg.setVisibility(View.GONE);
                    deleteImg.setImageResource(fileInfo.checked ? R.drawable.item_cb_on : R.drawable.item_cb_off);
                } else {
                    ImageView deleteImg = layoutSetUp.isSelectImgForDelete;
                    ImageView downloadImg = layoutSetUp.isSelectImgForDownload;
                    downloadImg.setVisibility(inSelectMode ? View.VISIBLE : View.GONE);
                    deleteImg.setVisibility(View.GONE);
                    downloadImg.setImageResource(fileInfo.checked ? R.drawable.item_cb_on : R.drawable.item_cb_off);
                }
            }
            return convertView;
        }

        /**
         * View holder kept in the row's tag, so findViewById runs only when a row is first
         * inflated.
         */
        class LayoutSetUp {
            final MyAdpater adpater;
            ImageView typeIcon;
            TextView itemName;
            TextView itemSize;
            TextView itemTime;
            TextView itemCount;
            View view;
            ImageView downloadImg;
            ImageView playImg;
            ImageView isSelectImgForDelete;
            ImageView isSelectImgForDownload;

            LayoutSetUp(MyAdpater adpater) {
                this.adpater = adpater;
            }

            public void hideItem() {
                itemCount.setVisibility(View.GONE);
                downloadImg.setVisibility(View.GONE);
                playImg.setVisibility(View.GONE);
                isSelectImgForDelete.setVisibility(View.GONE);
                isSelectImgForDownload.setVisibility(View.GONE);
                view.setVisibility(View.GONE);
            }

        }

    }

    /**
     * Handles the cd reply. A transport error falls back once to the fixed directory. A non-OK
     * reply or a wrong reply type leaves the list empty. Success takes the device's pwd as
     * rootDir, updates the title, and lists it.
     */
    class EnterFolder implements ResponseListener {

        final MediaActivity mediaActivity;

        EnterFolder(MediaActivity mediaActivity) {
            this.mediaActivity = mediaActivity;
        }

        @Override
        public void onError(String error) {
            mediaActivity.showToast("Enter folder failed:" + error);
            mediaActivity.emptyDataSet();
            if (!isEnterfolder) {

                isEnterfolder = true;

                mediaActivity.openDirectory("/tmp/SD0/");
            }
        }

        @Override
        public void onResponse(Responses.Response response) {
            if (!response.isOK() || !(response instanceof Responses.CDFolder)) {
                mediaActivity.showToast("Enter folder failed!");
                mediaActivity.emptyDataSet();
            } else {
                mediaActivity.rootDir = ((Responses.CDFolder) response).pwd;
                mediaActivity.setTitle();
                mediaActivity.reloadMedia(rootDir);
            }
        }

    }

    /**
     * Shows the path below DR_ROOT, removed by length. For example, DR_ROOT followed by "A" shows
     * "A". A rootDir shorter than DR_ROOT throws inside the try and is shown whole. The root shows
     * a fixed title with the delete-select button; other folders show the file-select button.
     */
    class ChangeTitle implements Runnable {

        final MediaActivity mediaActivity;

        ChangeTitle(MediaActivity mediaActivity) {
            this.mediaActivity = mediaActivity;
        }

        @Override
        public void run() {
            String folder;
            try {
                folder = mediaActivity.rootDir.substring(FileUtil.DR_ROOT.length());
            } catch (Exception e) {
                folder = mediaActivity.rootDir;
            }
            mediaActivity.titleTxt.setText(mediaActivity.isRoot() ? "Dated Folder" : folder);

            if (mediaActivity.isRoot()) {
                selectDeleteOption.setVisibility(View.VISIBLE);
                selectFiles.setVisibility(View.GONE);
            } else {
                selectDeleteOption.setVisibility(View.GONE);
                selectFiles.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Clears the adapter so the coming listing replaces the old rows instead of adding to them.
     */
    class ShowProgress implements Runnable {

        final MediaActivity mediaActivity;

        ShowProgress(MediaActivity mediaActivity) {
            this.mediaActivity = mediaActivity;
        }

        @Override
        public void run() {
            mediaActivity.progressTxt.setText("Loading...");
            mediaActivity.myAdpater.clear();
        }
    }
}
