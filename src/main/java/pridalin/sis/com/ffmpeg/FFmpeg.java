package pridalin.sis.com.ffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pridalin.sis.com.ffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

/**
 * Runs the ffmpeg executable as a child process. loadBinary picks the binary once for the whole
 * process; each instance runs at most one command at a time, on its own thread, and reports to
 * an ExecuteBinaryResponseHandler on the main thread.
 */
public class FFmpeg {
    private static final String TAG = "FFmpeg";
    private static final String BINARY_NAME = "ffmpeg";

    /**
     * Absolute path of the binary chosen by loadBinary, null until one is found.
     */
    private static volatile String binaryPath;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Object lock = new Object();
    /**
     * The command in progress, null when idle. Guarded by lock.
     */
    private Task running;

    public FFmpeg(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Makes an ffmpeg executable ready and says whether one is. The app's own copy in its files
     * dir comes first (copied there from the "ffmpeg" asset when the app ships one, and marked
     * executable); otherwise the first executable "ffmpeg" in a PATH directory.
     */
    public static boolean loadBinary(Context context) {
        synchronized (FFmpeg.class) {
            if (binaryPath != null && new File(binaryPath).canExecute()) {
                return true;
            }
            binaryPath = null;
            File own = new File(context.getFilesDir(), BINARY_NAME);
            if (!own.exists()) {
                copyFromAssets(context, own);
            }
            if (own.isFile() && (own.canExecute() || own.setExecutable(true, true))) {
                binaryPath = own.getAbsolutePath();
            } else {
                File found = findOnPath();
                if (found != null) {
                    binaryPath = found.getAbsolutePath();
                }
            }
            Log.d(TAG, "loadBinary: " + binaryPath);
            return binaryPath != null;
        }
    }

    /**
     * Copies the shipped binary, if any, through a temporary file so a half-written copy is never
     * taken for the binary.
     */
    private static void copyFromAssets(Context context, File target) {
        InputStream in;
        try {
            in = context.getAssets().open(BINARY_NAME);
        } catch (IOException e) {
            // The app ships no binary of its own.
            return;
        }
        File tmp = new File(target.getParentFile(), BINARY_NAME + ".tmp");
        try {
            try (OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
            if (!tmp.renameTo(target)) {
                Log.e(TAG, "copyFromAssets: rename failed");
                tmp.delete();
            }
        } catch (IOException e) {
            Log.e(TAG, "copyFromAssets failed", e);
            tmp.delete();
        } finally {
            try {
                in.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static File findOnPath() {
        String path = System.getenv("PATH");
        if (path == null) {
            return null;
        }
        for (String dir : path.split(File.pathSeparator)) {
            if (dir.isEmpty()) {
                continue;
            }
            File f = new File(dir, BINARY_NAME);
            if (f.isFile() && f.canExecute()) {
                return f;
            }
        }
        return null;
    }

    /**
     * Runs the binary with cmd as its arguments (the binary itself is not part of cmd). Calls
     * onStart, onProgress for each output line, onSuccess or onFailure by exit code, then
     * onFinish, all on the main thread.
     *
     * @throws FFmpegCommandAlreadyRunningException while this instance still runs a command
     */
    public void execute(String[] cmd, ExecuteBinaryResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (cmd == null || cmd.length == 0) {
            throw new IllegalArgumentException("empty ffmpeg command");
        }
        if (binaryPath == null && !loadBinary(context)) {
            throw new IllegalStateException("ffmpeg binary not available");
        }
        ExecuteBinaryResponseHandler h = handler != null ? handler : new ExecuteBinaryResponseHandler();
        List<String> command = new ArrayList<>();
        command.add(binaryPath);
        command.addAll(Arrays.asList(cmd));
        synchronized (lock) {
            if (running != null) {
                throw new FFmpegCommandAlreadyRunningException(
                        "FFmpeg command is already running, only one command at a time");
            }
            running = new Task(command, h);
            // Posted before the thread starts, so it comes before any progress.
            mainHandler.post(h::onStart);
            new Thread(running, "FFmpeg").start();
        }
    }

    /**
     * Destroys the process of the command in progress, if any. That command then reports
     * onFailure and onFinish; a new command may be started right away.
     */
    public void killRunningProcesses() {
        synchronized (lock) {
            if (running != null) {
                Log.d(TAG, "killRunningProcesses");
                running.killed = true;
                if (running.process != null) {
                    running.process.destroy();
                }
                running = null;
            }
        }
    }

    /**
     * One command run on its own thread.
     */
    private final class Task implements Runnable {
        private final List<String> command;
        private final ExecuteBinaryResponseHandler handler;
        /**
         * Guarded by lock.
         */
        private Process process;
        private volatile boolean killed;

        Task(List<String> command, ExecuteBinaryResponseHandler handler) {
            this.command = command;
            this.handler = handler;
        }

        @Override
        public void run() {
            StringBuilder output = new StringBuilder();
            boolean success = false;
            try {
                Process p;
                synchronized (lock) {
                    if (killed) {
                        throw new InterruptedException("killed before start");
                    }
                    p = new ProcessBuilder(command).redirectErrorStream(true).start();
                    process = p;
                }
                // ffmpeg gets no input.
                p.getOutputStream().close();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        output.append(line).append('\n');
                        final String progress = line;
                        mainHandler.post(() -> handler.onProgress(progress));
                    }
                } catch (IOException e) {
                    // The stream closes under us when the process is destroyed.
                    Log.d(TAG, "output ended: " + e);
                }
                int exitCode = p.waitFor();
                Log.d(TAG, "exit code " + exitCode + " for " + command);
                success = exitCode == 0 && !killed;
            } catch (IOException e) {
                Log.e(TAG, "cannot run " + command, e);
                output.append(e.getMessage());
            } catch (InterruptedException e) {
                Log.d(TAG, "interrupted: " + e.getMessage());
                output.append(e.getMessage());
                synchronized (lock) {
                    if (process != null) {
                        process.destroy();
                    }
                }
            } finally {
                synchronized (lock) {
                    process = null;
                    if (running == this) {
                        running = null;
                    }
                }
            }
            final String result = output.toString();
            final boolean ok = success;
            mainHandler.post(() -> {
                if (ok) {
                    handler.onSuccess(result);
                } else {
                    handler.onFailure(result);
                }
                handler.onFinish();
            });
        }
    }
}
