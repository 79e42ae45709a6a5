/*
 * Runs a runnable supplied by the caller once every activity of the app has been paused for a set
 * interval, one second unless changed. Activity resume and pause events move a shared counter up
 * and down through lifecycle callbacks registered by start. When a pause brings the counter to
 * zero or below, the runnable is posted after the interval, and any later resume cancels it. stop
 * removes both the pending runnable and the callbacks.
 */
package pridalin.sis.com.pridalin;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

public class WatchDog {
    private Handler handler;
    private Runnable runnable;
    private long interval;
    private Application application;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    /**
     * Resumed events minus paused events; a pause that brings it to zero or below arms the
     * runnable.
     */
    private int count;

    public static final long DEF_CHECK_TIME = 1000;

    private WatchDog(Application application) {
        this.application = application;
        this.interval = DEF_CHECK_TIME;
        this.handler = new Handler();
        this.lifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                Log.e("WATCH_DOG","onActivityResumed: ");
                appForeground();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Log.e("WATCH_DOG","onActivityPaused: ");
                appBackground();
            }

            @Override
            public void onActivityStopped(Activity activity) {
                Log.e("WatchDog", "App run into onActivityStopped NOW");
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Log.e("WATCH_DOG","onActivityDestroyed: ");
            }
        };
    }
    private synchronized void appForeground(){

        count++;
        Log.e("WATCH_DOG","onActivityResumed: appForeground "+count);
        // Cancels the background action if any activity resumes within the interval. When one
        // screen pauses (count 0, post) and the next resumes (count 1), the post is removed.
        handler.removeCallbacks(runnable);
    }
    private synchronized void appBackground(){
        count--;
        if(count <= 0){
            Log.e("WatchDog", "App run into background NOW");
            // The delay is read when the runnable is posted, so update affects only later
            // background transitions.
            handler.postDelayed(runnable, interval);
        }
        Log.e("WATCH_DOG","onActivityPaused: appBackground "+count);
    }

    public static WatchDog load(Application app) {
        return new WatchDog(app);
    }

    public synchronized WatchDog start(final Runnable listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener should not be null");
        }
        // stop removes any pending old runnable and unregisters first, so calling start twice does
        // not register the callbacks twice.
        stop();
        this.runnable = listener;
        application.registerActivityLifecycleCallbacks(lifecycleCallbacks);
        return this;
    }

    public synchronized void stop() {
        if (runnable != null) {
            handler.removeCallbacks(runnable);
            runnable = null;
        }
        application.unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
    }

    public WatchDog update(long interval) {
        this.interval = interval;
        return this;
    }

}
