/*
 * Tracks connectivity as one of three int codes and pushes changes to registered observers. check
 * or init must run before getInstance, which otherwise returns null. Creating the instance reads
 * the current state and registers a broadcast receiver. On each connectivity broadcast, the
 * receiver computes the code again and notifies observers only when it has changed. A new observer
 * gets the current code at once, and stop() clears the observers and unregisters the receiver.
 */
package pridalin.sis.com.pridalin.manager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

public class NetworkMgr {

    private ConnectivityManager connectivityManager;
    /**
     * The last computed code. The constructor sets it, and the receiver updates it only when it
     * changes.
     */
    private int status = NETWORK_NONE;
    /**
     * Codes from updateStatus: 1 is connected Wi-Fi, 0 is connected mobile, and -1 is anything
     * else.
     */
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_3G_4G = 0;
    public static final int NETWORK_NONE = -1;
    private List<INetworkObserver> observers;
    private Context context;

    private BroadcastReceiver receiver;

    /**
     * The status is read before the receiver is registered, so the first broadcast is compared
     * against the real state rather than the default.
     */
    private NetworkMgr(Context context) {
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        status = updateStatus();

        this.context = context;
        observers = new ArrayList<>();

        receiver = new ConnectivityReceiver();
        // The context is kept so stop() can unregister this same receiver.
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * The notified list makes each observer get at most one update per call, even with the
     * restarts. For example, with [A, B], A is updated and the scan restarts; then A is skipped, B
     * is updated, the scan restarts again, and both are skipped.
     */
    private synchronized void notifyObservers(int status) {
        List<INetworkObserver> notified = new ArrayList<>();
        for (int i = 0; i < observers.size(); i++) {
            INetworkObserver observer = observers.get(i);
            if (notified.contains(observer)) {
                continue;
            }
            notified.add(observer);
            observer.update(status);
            // Restart the scan from index 0 (after i++) in case an observer changed the list during
            // its update
            i = -1;
        }
    }

    private static NetworkMgr instance;

    /**
     * Creates the instance only if none exists, whereas init always builds a new one.
     */
    public static void check(Context context) {
        if (instance == null) {
            init(context);
        }
    }

    public static NetworkMgr getInstance() {
        return instance;
    }

    public static void init(Context context) {
        instance = new NetworkMgr(context);
    }

    /**
     * Null or duplicate observers are ignored. A new observer gets the current code immediately
     * while the lock is still held.
     */
    public synchronized void addObserver(INetworkObserver observer) {
        if (observers.contains(observer) || observer == null) {
            return;
        }
        observers.add(observer);
        observer.update(status);
    }

    /**
     * Removing an observer that isn't registered has no effect.
     */
    public synchronized void deleteObserver(INetworkObserver observer) {
        observers.remove(observer);
    }

    public int getNetworkStatus() {
        return status;
    }

    /**
     * Setting context to null makes a second stop() skip unregisterReceiver, which would throw
     * IllegalArgumentException for a receiver that is already unregistered.
     */
    public synchronized void stop() {
        observers.clear();
        if (context != null) {
            context.unregisterReceiver(receiver);
            context = null;
        }
    }

    /**
     * Only computes and returns the code, and does not store it. No active network, a network that
     * is not yet connected, or a connected type other than Wi-Fi or mobile all give NETWORK_NONE.
     */
    public int updateStatus() {
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        if (info != null) {
            NetworkInfo.State st = info.getState();
            if (st == NetworkInfo.State.CONNECTED
                    && info.getType() == ConnectivityManager.TYPE_WIFI) {
                return NETWORK_WIFI;
            } else if (st == NetworkInfo.State.CONNECTED
                    && info.getType() == ConnectivityManager.TYPE_MOBILE) {
                return NETWORK_3G_4G;
            }
        }
        return NETWORK_NONE;
    }

    public interface INetworkObserver {

        void update(int status);
    }

    /**
     * An inner class, so it reads and writes the manager's status field directly.
     */
    class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                int st = updateStatus();
                // Broadcasts that leave the code unchanged, such as a Wi-Fi to Wi-Fi reconnect,
                // notify no one.
                if (status != st) {
                    status = st;
                    notifyObservers(status);
                }
            }
        }
    }
}
