package pridalin.sis.com.ffmpeg;

/**
 * No-op callbacks for one ffmpeg run, delivered on the main thread. Subclasses override only what
 * they need.
 */
public class ExecuteBinaryResponseHandler {

    /**
     * Before the process starts
     */
    public void onStart() {

    }

    /**
     * Each line ffmpeg prints (stdout and stderr together)
     */
    public void onProgress(String message) {

    }

    /**
     * Exit code 0; message is the whole output
     */
    public void onSuccess(String message) {

    }

    /**
     * Any other exit code; message is the whole output
     */
    public void onFailure(String message) {

    }

    /**
     * After onSuccess or onFailure, always
     */
    public void onFinish() {

    }
}
