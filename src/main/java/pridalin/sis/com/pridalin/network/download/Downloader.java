/*
 * Runs one thumbnail or full-file download at a time, guarded by the static currentItem slot and
 * the class lock. downloadThumb and downloadFile claim the slot, then on a new thread connect
 * Streamer and send a command through Api. A response of the expected type stores the size on the
 * Item and hands off to streamFile, which streams the data into item.file. Full files also wait
 * for a local completion broadcast, tracked in completeFlag, before success is reported. stop()
 * flags cancellation and disconnects, and the Sync variants block until the listener's onAfter has
 * run.
 */
package pridalin.sis.com.pridalin.network.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

import pridalin.sis.com.pridalin.App;
import pridalin.sis.com.pridalin.network.cmd.Api;
import pridalin.sis.com.pridalin.network.cmd.ResponseListener;
import pridalin.sis.com.pridalin.network.cmd.Responses;
import pridalin.sis.com.pridalin.network.stream.StreamListener;
import pridalin.sis.com.pridalin.network.stream.Streamer;

/**
 * <pre>
 *          用于下载缩略图和文件
 *          在同一时间内,下载任务是串行的!!!
 * </pre>
 */

public class Downloader {

    private static final String TAG = "Downloader";

    /**
     * Volatile because stop() sets it on the caller's thread while the response and error handlers
     * read it on other threads.
     */
    private static volatile boolean cancelled;

    /**
     * A non-null value means a download is in progress; this single slot is what keeps downloads
     * serial.
     */
    private static Item currentItem;

    private static void setCurrentItem(Item item) {
        synchronized (Downloader.class) {
            synchronized (Downloader.class) {
                currentItem = item;
            }
        }
    }

    /**
     * 下载缩略图
     */
    private static void sendGetThumb(final Item item, final DownloadListener downloadListener) {
        // Runs on the thread started by downloadThumb, after Streamer has connected.
        downloadListener.onBefore();
        // False means no completion broadcast is expected for thumbnails, so the wait in
        // streamFile's onSuccess falls straight through.
        synchronized (completeFlag) {
            completeFlag[0] = false;
        }
        // Only a GetThumb response leads to streaming; any other response type is reported as an
        // error with full cleanup.
        Api.getThumb(item.path, new ResponseListener() {
            @Override
            public void onError(String errorMsg) {
                Log.d(TAG, "sendGetThumb:onError:" + errorMsg);
                Streamer.disConnect();
                clearCurrentItem();
                // After stop() the disconnect usually surfaces here as a failure, and this check
                // reports it as a cancel instead of an error.
                if (cancelled) {
                    downloadListener.onCancel(item);
                } else {
                    downloadListener.onError(errorMsg);
                }
                downloadListener.onAfter();
            }

            @Override
            public void onResponse(Responses.Response response) {
                // Checked before streaming starts, so a cancel that lands while the command is in
                // flight ends the download here.
                if (cancelled) {
                    Streamer.disConnect();
                    clearCurrentItem();
                    downloadListener.onCancel(item);
                    downloadListener.onAfter();
                } else {
                    if (response instanceof Responses.GetThumb) {
                        Responses.GetThumb getThumb = (Responses.GetThumb) response;
                        // The size from the response is what streamFile passes to Streamer as the
                        // length to receive.
                        item.size = getThumb.size;
                        Log.d(TAG, "sendGetThumb:" + response.toString());
                        streamFile(item, downloadListener);
                    } else {
                        Streamer.disConnect();
                        clearCurrentItem();
                        downloadListener.onError("Response Type Error");
                        downloadListener.onAfter();
                    }
                }
            }
        });
    }

    /**
     * Returns false at once, without calling any listener method, when another download holds the
     * slot; a caller is expected to retry later rather than queue.
     */
    public static synchronized boolean downloadThumb(final Item item, final DownloadListener downloadListener) {
        if (isBusy()) {
            Log.w(TAG, "downloadThumb: BUSY:" + currentItem);
            return false;
        }
        // Claiming the slot inside this class-locked method means a second caller blocks on the
        // lock and then sees isBusy true.
        setCurrentItem(item);
        // Clears a flag left by an earlier stop(), which would otherwise make this download report
        // a cancel at its first response.
        cancelled = false;
        downloadListener.onBefore();
        // Connecting runs on a new thread, so the caller returns at once; the connect-error
        // callbacks also fire on that thread.
        Thread thread = new Thread() {
            @Override
            public void run() {
                // When connect fails no command is sent; the slot is freed and the listener gets
                // onError followed by onAfter.
                if (Streamer.connect()) {
                    sendGetThumb(item, downloadListener);
                } else {
                    Log.w(TAG, "downloadThumb: Connect Error:" + item.toString());
                    clearCurrentItem();
                    downloadListener.onError("Connect Error!");
                    downloadListener.onAfter();
                }
            }
        };
        thread.start();
        return true;
    }

    /**
     * Blocking form of downloadThumb; the caller's listener may be null and still gets every
     * callback forwarded when it is not.
     */
    public static boolean downloadThumbSync(final Item item, final DownloadListener downloadListener) {
        final int[] result = new int[]{0, 0};//0:running -1:error 1:success; result[1] is 1 once onAfter ran
        // Each outcome callback records its result under the array's lock before onAfter sets the
        // done flag.
        boolean success = downloadThumb(item, new DownloadListener() {
            @Override
            public void onBefore() {
                if (downloadListener != null) {
                    downloadListener.onBefore();
                }
            }

            @Override
            public void onSuccess(Item item) {
                if (downloadListener != null) {
                    downloadListener.onSuccess(item);
                }
                synchronized (result) {
                    result[0] = 1;
                }
            }

            @Override
            public void onError(String errorMMessage) {
                if (downloadListener != null) {
                    downloadListener.onError(errorMMessage);
                }
                synchronized (result) {
                    result[0] = -1;
                }
            }

            @Override
            public void onCancel(Item item) {
                if (downloadListener != null) {
                    downloadListener.onCancel(item);
                }
                synchronized (result) {
                    result[0] = -1;
                }
            }

            @Override
            public void onProgress(Item item) {
                if (downloadListener != null) {
                    downloadListener.onProgress(item);
                }
            }

            @Override
            public void onAfter() {
                if (downloadListener != null) {
                    downloadListener.onAfter();
                }
                synchronized (result) {
                    // onAfter comes after the cleanup and wakes the waiter. The outcome was already
                    // written by onSuccess, onError or onCancel.
                    result[1] = 1;
                    result.notifyAll();
                }
            }
        });
        // A busy refusal fires no callbacks, so waiting here would never end; return right away
        // instead.
        if (!success) {
            return false;
        }
        synchronized (result) {
            // Waits for onAfter, not just the outcome, so this download's cleanup is done before
            // the next one can start. Interrupts are swallowed and waiting goes on.
            while (result[1] == 0) {
                try {
                    result.wait(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // The callback paths clear the slot as well, so this repeat changes nothing when they
        // already did.
        clearCurrentItem();
        // Example: if onError ran, result[0] is -1 and this returns false even though the wait
        // finished normally.
        return result[0] == 1;
    }

    /**
     * Frees the slot so isBusy turns false and the next download can start.
     */
    private static void clearCurrentItem() {
        synchronized (Downloader.class) {
            synchronized (Downloader.class) {
                currentItem = null;
            }
        }
    }

    /**
     * 这个函数下载的是原图,和Thumb图要区别开
     */
    private static void sendGetFile(final Item item, final DownloadListener downloadListener) {
        Log.d(TAG, "sendGetFile:" + item.toString());
        // True makes streamFile's onSuccess block until DownloadCompleteReceiver clears the flag.
        synchronized (completeFlag) {
            completeFlag[0] = true;
        }
        // Registered before the command is sent so a broadcast during streaming is not missed;
        // every failure branch below and streamFile's onAfter unregister it.
        LocalBroadcastManager.getInstance(App.context)
                .registerReceiver(completeReceiver,
                        new IntentFilter("com.timabvt.shotkampro.service.ConnectService.ACTION_GET_FILE_COMPLETE"));
        Api.getFile(item.path, new ResponseListener() {
            @Override
            public void onError(String errorMsg) {
                Log.d(TAG, "sendGetFile:onError:" + errorMsg);
                LocalBroadcastManager.getInstance(App.context).unregisterReceiver(completeReceiver);
                Streamer.disConnect();
                clearCurrentItem();
                // Same cancel-versus-error choice as the thumbnail path.
                if (cancelled) {
                    downloadListener.onCancel(item);
                } else {
                    downloadListener.onError(errorMsg);
                }
                downloadListener.onAfter();
            }

            @Override
            public void onResponse(Responses.Response response) {
                if (cancelled) {
                    LocalBroadcastManager.getInstance(App.context).unregisterReceiver(completeReceiver);
                    Streamer.disConnect();
                    clearCurrentItem();
                    downloadListener.onCancel(item);
                    downloadListener.onAfter();
                } else {
                    if (response instanceof Responses.GetFile) {
                        Responses.GetFile getFile = (Responses.GetFile) response;
                        item.size = getFile.size;
                        // Only the file path sets remSize; for thumbnails it stays at 0.
                        item.remSize = getFile.rem_size;
                        Log.d(TAG, "sendGetFile:" + response.toString());
                        streamFile(item, downloadListener);
                    } else {
                        LocalBroadcastManager.getInstance(App.context).unregisterReceiver(completeReceiver);
                        Streamer.disConnect();
                        clearCurrentItem();
                        downloadListener.onError("Response Type Error");
                        downloadListener.onAfter();
                    }
                }
            }
        });
    }

    //两步：1.连接 2.发送命令
    public static synchronized boolean downloadFile(final Item item, final DownloadListener downloadListener) {
        // Same slot check as downloadThumb; both methods share the class lock and the single slot,
        // so a thumbnail and a file cannot run together.
        if (isBusy()) {
            Log.w(TAG, "downloadFile: BUSY:" + currentItem);
            return false;
        }
        setCurrentItem(item);
        // Resets any cancel left by an earlier stop() before this download begins.
        cancelled = false;
        downloadListener.onBefore();
        Thread thread = new Thread() {
            @Override
            public void run() {
                if (Streamer.connect()) {
                    sendGetFile(item, downloadListener);
                } else {
                    Log.w(TAG, "downloadFile: Connect Error:" + item.toString());
                    clearCurrentItem();
                    downloadListener.onError("Connect Error!");
                    downloadListener.onAfter();
                }
            }
        };
        thread.start();
        return true;
    }

    /**
     * Same blocking pattern as downloadThumbSync, applied to full files.
     */
    public static boolean downloadFileSync(final Item item, final DownloadListener downloadListener) {
        final int[] result = new int[]{0, 0};//0:running -1:error 1:success; result[1] is 1 once onAfter ran
        boolean success = downloadFile(item, new DownloadListener() {
            @Override
            public void onBefore() {
                if (downloadListener != null) {
                    downloadListener.onBefore();
                }
            }

            @Override
            public void onSuccess(Item item) {
                if (downloadListener != null) {
                    downloadListener.onSuccess(item);
                }
                synchronized (result) {
                    result[0] = 1;
                }
            }

            @Override
            public void onError(String errorMMessage) {
                if (downloadListener != null) {
                    downloadListener.onError(errorMMessage);
                }
                synchronized (result) {
                    result[0] = -1;
                }
            }

            @Override
            public void onCancel(Item item) {
                if (downloadListener != null) {
                    downloadListener.onCancel(item);
                }
                synchronized (result) {
                    result[0] = -1;
                }
            }

            @Override
            public void onProgress(Item item) {
                if (downloadListener != null) {
                    downloadListener.onProgress(item);
                }
            }

            @Override
            public void onAfter() {
                if (downloadListener != null) {
                    downloadListener.onAfter();
                }
                synchronized (result) {
                    // Setting the done flag and notifying under the same lock ensures the waiter
                    // cannot miss the wake-up.
                    result[1] = 1;
                    result.notifyAll();
                }
            }
        });
        if (!success) {
            return false;
        }
        synchronized (result) {
            // Rechecks every 500 ms; interrupts are logged and the wait continues until onAfter
            // has run.
            while (result[1] == 0) {
                try {
                    result.wait(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        // Clears the slot once more after the wait, matching the thumbnail variant.
        clearCurrentItem();
        return result[0] == 1;
    }

    /**
     * Receives the local broadcast that marks a full-file download as complete.
     */
    static class DownloadCompleteReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Clearing the flag and notifying under its lock releases the wait in streamFile's
            // onSuccess.
            synchronized (completeFlag) {
                completeFlag[0] = false;
                completeFlag.notifyAll();
            }
        }

    }

    /**
     * One shared instance, registered for each file download and unregistered during its cleanup.
     */
    private static final BroadcastReceiver completeReceiver = new DownloadCompleteReceiver();

    /**
     * The array serves as both the lock and a mutable holder; true means a completion broadcast is
     * still awaited.
     */
    private final static boolean[] completeFlag = new boolean[1];//为了streamFile中能同步等待文件下载完成的广播

    /**
     * Common streaming step for thumbnails and files; it translates StreamListener events into
     * DownloadListener calls on the same Item.
     */
    private static void streamFile(final Item item, final DownloadListener downloadListener) {
        Streamer.startStream(item.file, item.size, new StreamListener() {
            @Override
            public void onBefore() {
            }

            @Override
            public void onSuccess(File file) {
                // 等待下载完成的广播
                synchronized (completeFlag) {
                    // Only the receiver clears the flag, so the 5 s timeout just rechecks it;
                    // success waits as long as the broadcast takes, and for thumbnails it is
                    // already false.
                    while (completeFlag[0]) {
                        try {
                            completeFlag.wait(5000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // Success is reported only after that wait; onAfter follows separately from the
                // stream's own onAfter.
                downloadListener.onSuccess(item);
            }

            @Override
            public void onError(String errorMsg) {
                downloadListener.onError(errorMsg);
            }

            @Override
            public void onCancel(File file) {
                downloadListener.onCancel(item);
            }

            @Override
            public void onProgress(long progress) {
                // Progress is stored on the item before notifying, so the listener reads it from
                // the item it is given.
                item.progress = progress;
                downloadListener.onProgress(item);
            }

            @Override
            public void onAfter() {
                // Cleanup runs before onAfter: unregister the receiver, disconnect, then free the
                // slot, so a new download can start by the time onAfter is seen.
                LocalBroadcastManager.getInstance(App.context).unregisterReceiver(completeReceiver);
                Streamer.disConnect();
                clearCurrentItem();
                downloadListener.onAfter();
            }
        });
    }

    /**
     * Reads the slot under the class lock shared by all writers of currentItem.
     */
    private static boolean isBusy() {
        synchronized (Downloader.class) {
            synchronized (Downloader.class) {
                return currentItem != null;
            }
        }
    }

    /**
     * Does not free the slot; the running download is released by its own cleanup, which reports
     * onCancel because of the flag.
     */
    public static void stop() {
        cancelled = true;
        // Disconnecting breaks off the current request or stream, and the handlers then see
        // cancelled set.
        Streamer.disConnect();
    }

}
