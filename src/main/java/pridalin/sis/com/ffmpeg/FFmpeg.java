package pridalin.sis.com.ffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pridalin.sis.com.ffmpeg.exceptions.FFmpegCommandAlreadyRunningException;

/**
 * Runs the ffmpeg executable as a child process. loadBinary picks the binary once for the whole
 * process; each instance runs one command at a time on its own thread and reports to an
 * ExecuteBinaryResponseHandler on the main thread.
 */
public class FFmpeg {
    private static final String TAG = "FFmpeg";

    /**
     * Absolute path of the binary chosen by loadBinary, null until one is found.
     */
    private static String binaryPath;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The process of the command in progress, null when idle.
     */
    private Process process;

    public FFmpeg(Context context) {
    }

    /**
     * Makes an ffmpeg executable ready and says whether one is: the app's own copy in its files
     * dir when the app ships one, else the first "ffmpeg" on the PATH.
     */
    public static synchronized boolean loadBinary(Context context) {
        File own = new File(context.getFilesDir(), "ffmpeg");
        if (own.isFile() && own.setExecutable(true)) {
            binaryPath = own.getAbsolutePath();
        } else if (System.getenv("PATH") != null) {
            for (String dir : System.getenv("PATH").split(File.pathSeparator)) {
                File found = new File(dir, "ffmpeg");
                if (found.canExecute()) {
                    binaryPath = found.getAbsolutePath();
                    break;
                }
            }
        }
        Log.d(TAG, "loadBinary: " + binaryPath);
        return binaryPath != null;
    }

    /**
     * Runs the binary with cmd as its arguments. Reports onStart, each output line as progress,
     * onSuccess or onFailure by exit code, then onFinish, all on the main thread.
     */
    public synchronized void execute(String[] cmd, final ExecuteBinaryResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        if (process != null) {
            throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
        }
        List<String> command = new ArrayList<>();
        command.add(binaryPath);
        command.addAll(Arrays.asList(cmd));
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot run " + command, e);
        }
        final Process p = process;
        mainHandler.post(handler::onStart);
        new Thread(() -> {
            StringBuilder output = new StringBuilder();
            boolean success = false;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    output.append(line).append('\n');
                    final String progress = line;
                    mainHandler.post(() -> handler.onProgress(progress));
                }
                success = p.waitFor() == 0;
            } catch (Exception e) {
                output.append(e.getMessage());
            }
            synchronized (FFmpeg.this) {
                if (process == p) {
                    process = null;
                }
            }
            final boolean ok = success;
            final String result = output.toString();
            mainHandler.post(() -> {
                if (ok) {
                    handler.onSuccess(result);
                } else {
                    handler.onFailure(result);
                }
                handler.onFinish();
            });
        }, TAG).start();
    }

    /**
     * Ends the command in progress, if any; it then reports onFailure and onFinish.
     */
    public synchronized void killRunningProcesses() {
        if (process != null) {
            process.destroy();
            process = null;
        }
    }
}
