package pridalin.sis.com.ffmpeg;

/**
 * No-op callbacks for binary loading. Subclasses override only what they need.
 */
public class LoadBinaryResponseHandler {


    /**
     * on Loading of binary
     */
    public void onStart() {

    }

    /**
     * on Finished Loading binaries
     */
    public void onFinish() {

    }

    public void onSuccess() {

    }


    /**
     * When failed loading binaries into devices
     */
    public void onFailure() {

    }
}
