/*
 * Downloads a known number of bytes from a second TCP connection to the device into a file.
 * connect opens the data socket and keeps its input stream in static fields; startStream, which
 * needs that stream and a free slot, starts a thread that copies bytes into a ".tmp" file and
 * renames it to the target when the size matches. streamThread is both the busy slot and the
 * cancel signal: stopStream clears it, and the download thread, no longer current, reports
 * onCancel. disConnect stops any stream before closing the socket. All state is static, so the
 * process has one data connection and one download slot.
 */
package pridalin.sis.com.pridalin.network.stream;

import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import pridalin.sis.com.pridalin.App;
import pridalin.sis.com.pridalin.network.Conf;

public class Streamer {
    private static Socket socket;
    private static InputStream inputStream;
    /**
     * Volatile so a clear made by stopStream on another thread is seen by the download loop.
     */
    private static volatile Thread streamThread;
    private static final String TAG = "Streamer";

    private static int streamCounter = 0;

    private static void closeQuietly(Closeable target) {
        if(null != target) {
            try {
                target.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the download thread; every path ends with onAfter, after exactly one of onSuccess,
     * onError or onCancel.
     */
    private static void downloadToFile(File file, long size, StreamListener streamListener) {
        final File tmp = new File(file.getAbsolutePath() + ".tmp");

        Log.e("file absolute path", "@@@@@@@@@@@@@ "+file.getAbsolutePath());
        Log.e("file absolute path", "@@@@@@@@@@@@@ "+tmp.getAbsolutePath());

        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(tmp, false);

            byte[] bytes = new byte[1024];
            // Each read asks for at most 1024 bytes and never more than is left. For size 2500 the
            // reads ask for 1024, 1024, then 452; a short read only lowers remaining, and need is
            // recomputed from it.
            int need = bytes.length < size ? bytes.length : (int) size;
            int cnt;

            long current = 0L;
            long remaining = size;
            do {
                cnt = inputStream.read(bytes, 0, need);
                if(-1 == cnt) {
                    // The stream ended before size bytes came; the size check below then reports a
                    // mismatch.
                    break;
                }

                // streamThread no longer being this thread is the cancel signal set by stopStream.
                // It is checked after each read.
                if(Thread.currentThread() != streamThread) {
                    break;
                }

                fileOutputStream.write(bytes, 0, cnt);
                current += cnt;
                remaining -= cnt;
                need = bytes.length < remaining ? bytes.length : (int) remaining;

                streamListener.onProgress(current);
            } while (remaining > 0);

            Log.d(TAG, "Find size <=0, size is:" + remaining);
            Log.d(TAG, "Download finish: streamThread=" + streamThread);
            closeQuietly(fileOutputStream);

            // Cancellation takes precedence, then a size mismatch, then the rename; the partial
            // ".tmp" file is handed to onCancel.
            if(Thread.currentThread() != streamThread) {
                streamListener.onCancel(tmp);
            } else if (size != tmp.length()) {
                streamListener.onError("File Size not matched:" + file);
            } else if (tmp.renameTo(file)) {
                streamListener.onSuccess(file);
            } else {
                streamListener.onError("Can't Rename to target file:" + file);
            }
        } catch (Exception e) {
            e.printStackTrace();
            closeQuietly(fileOutputStream);
            // A failure after a cancel is reported as a cancel, not as an error.
            if(Thread.currentThread() != streamThread) {
                streamListener.onCancel(file);
            } else {
                streamListener.onError(e.getMessage());
            }
        }
        // Frees the slot for the next startStream, unless stopStream gave it up already and a new
        // download may hold it. onAfter follows on every path.
        if(Thread.currentThread() == streamThread) {
            streamThread = null;
        }
        streamListener.onAfter();
    }

    /**
     * Returns false if a socket object already exists; a failed 2500 ms connect resets socket to
     * null so connect can be tried again.
     */
    public static boolean connect() {
        if (null != socket) {
            Log.d(TAG, "Socket is connected!");
            return false;
        }

        InetSocketAddress socketAddress = new InetSocketAddress(Conf.IP, Conf.DATA_PORT);
        socket = new Socket();
        try {
            socket.connect(socketAddress, 2500);
            inputStream = socket.getInputStream();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            socket = null;
        }
        return false;
    }

    public static void disConnect() {
        // Signals the download first so it stops before its stream is closed.
        stopStream();
        if (null != socket) {
            closeQuietly(inputStream);
            try {
                socket.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        socket = null;
    }

    /**
     * Returns false, without calling any listener method, when not connected or while a download
     * holds the slot.
     */
    public static boolean startStream(final File file, final long size, final StreamListener streamListener) {
        if (null == inputStream) {
            Log.d(TAG, "Input stream not ready!");
            return false;
        }

        if (null != streamThread) {
            Log.d(TAG, "Stream Thread is Busy!");
            return false;
        }

        streamListener.onBefore();
        if(file.exists()) {
            // A file already of the expected size counts as done without reading the stream and
            // sends the same broadcast as the device's file-complete notification; a file of
            // another size is deleted first.
            if(file.length() == size) {
                LocalBroadcastManager.getInstance(App.context).sendBroadcast(new Intent("com.timabvt.shotkampro.service.ConnectService.ACTION_GET_FILE_COMPLETE"));
                streamListener.onSuccess(file);
                streamListener.onAfter();
                return true;
            }

            if(!file.delete()) {
                streamListener.onError("Can't delete file:" + file.getAbsolutePath());
                streamListener.onAfter();
                return false;
            }
        }

        // Assigned before start, so the new thread sees itself as the current stream thread from
        // its first check.
        streamThread = new Thread() {
            @Override
            public void run() {
                downloadToFile(file, size, streamListener);
            }
        };
        streamThread.start();
        return true;
    }

    public static void stopStream() {
        // Clears the slot, then waits up to 1000 ms for the old thread to end; if it is still
        // blocked in a read, a new startStream may begin while it finishes.
        final Thread oldThread = streamThread;
        if(null != oldThread) {
            streamThread = null;
            try {
                oldThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }
}
