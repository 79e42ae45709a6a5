/*
 * Callbacks a caller receives when next or previous is clicked.
 */
package pridalin.sis.com.pridalin.player;

public interface PlayerActionListener {
    public void onNextClicked();
    public void onPreviousClicked();
}
