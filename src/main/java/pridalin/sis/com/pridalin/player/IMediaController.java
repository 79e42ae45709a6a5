/*
 * Contract for a playback control overlay: attach it to an anchor view and a MediaPlayerControl,
 * then show, hide, enable or flash a message view.
 */
package pridalin.sis.com.pridalin.player;

import android.view.View;
import android.widget.MediaController;

public interface IMediaController {

    /**
     * Hide the controller
     */
    void hide();

    boolean isShowing();

    void setAnchorView(View view);

    void setEnabled(boolean enabled);

    void setMediaPlayer(MediaController.MediaPlayerControl player);

    void show();

    void show(int timeout);

    void showOnce(View message);
}
