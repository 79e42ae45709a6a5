/*
 * Callbacks reporting that an engine has started or stopped, with a message on stop.
 */
package pridalin.sis.com.pridalin.network.socket;

public interface EngineListener {
    void onEnginStarted();

    void onEngineStopped(final String msg);
}
