/*
 * Loads one frame of a video URL into an ImageView through a fluent chain: with(context), then
 * load(url), optional placeHolder, error and listener, then into(view). The frame is taken by
 * FFmpeg, scaled to 320 pixels wide, saved as a JPEG in a folder on external storage, then decoded
 * and shown. Two static structures are shared by all instances: a list of URLs with a load in
 * progress, which blocks duplicate requests, and a soft-reference bitmap cache keyed by file path.
 * The view's tag holds the URL it currently wants, and a result is applied only while that tag
 * still matches, so a reused view never shows a stale frame.
 */
package pridalin.sis.com.ffmpeg;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.R;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class Flide {

    /**
     * Folder under the external storage root that holds every extracted frame.
     */
    private static final String pridalinDir = "/PridaLin/idr/";
    /**
     * URLs whose load has started but not yet reached notifySuccess or notifyError; while a URL
     * sits here, into() for it returns false.
     */
    private static ArrayList<String> fileArrayList = new ArrayList<>();
    /**
     * Decoded bitmaps keyed by cache file path; soft references let the garbage collector reclaim
     * them under memory pressure.
     */
    private static HashMap<String, SoftReference<Bitmap>> softReferenceHasMap = new HashMap<>();

    private Context context;
    private ImageView imageView;
    private Handler handler;
    private Listener listener;
    private String tag = "Flide.java";
    private String url;
    private String cachePath;
    private int placeHolderRes = 0;
    private int errorRes = 0;

    private Flide(Context context) {
        this.context = context;
        // The no-argument Handler binds to the creating thread's Looper, so a Flide must be built
        // on a thread that has one, and all posted results run there.
        handler = new Handler();
    }

    /**
     * Creates the folder and any missing parents on first use, then returns its absolute path.
     */
    public static String getCacheDirPath() {
        File file = new File(Environment.getExternalStorageDirectory()
                .getAbsolutePath() + pridalinDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        return file.getAbsolutePath();
    }

    private void post(Runnable r) {
        handler.post(r);
    }

    /**
     * isHit is true when the frame was already on disk and false after a fresh extraction. The URL
     * leaves the pending list first, so the same URL can be requested again even if the view has
     * moved on. The listener is told of success whether or not the view was updated.
     */
    private void notifySuccess(boolean isHit) {
        removePending(url);
        File f = new File(cachePath);
        if (!isTagMatch(imageView, url)) {
            Log.d(tag, "ww onSuccess but Tag not matched:" + url);
        } else {
            if (f.exists()) {
                try {
                    Log.d(tag, "ww notifySuccess: url @@@@@ " + url);
                    Log.d(tag, "ww notifySuccess: cachePath @@@@" + cachePath);
                    Bitmap bitmap = loadBitmap(cachePath);
                    if (isTagMatch(imageView, url)) {
                        Log.d(tag, "wwisTagMatch:" + true);
                        // Clearing the tag after the result is applied makes any later result for
                        // this URL skip this view.
                        imageView.setTag(R.layout.abc_action_mode_bar, null);
                        if (bitmap != null) {
                            Log.d(tag, "ww isTagMatch: loadBitmap not null");
                            imageView.setImageBitmap(bitmap);
                        } else {
                            Log.d(tag, "ww isTagMatch: loadBitmap null");
                            Log.d(tag, "ww isTagMatch: setImageResource" + errorRes);
                            imageView.setImageResource(errorRes);
                        }
                    }
                } catch (Exception e) {
                    Log.d(tag, "ww onSuccess bug Glide error:" + url);
                    e.printStackTrace();
                    imageView.setImageResource(errorRes);
                }

            } else {
                Log.d(tag, "ww onSuccess but cache file not exists:" + cachePath);
                imageView.setImageResource(errorRes);
            }
        }
        if (listener != null) {
            listener.onSuccess(cachePath, isHit);
        }
    }

    /**
     * Records the URL and returns true only if it was not already pending; the check and the add
     * happen under the class lock, so two callers cannot both win.
     */
    private static boolean tryAddPending(String url) {
        synchronized (Flide.class) {
            boolean isNotContain;
            synchronized (Flide.class) {
                if (!fileArrayList.contains(url)) {
                    fileArrayList.add(url);
                    isNotContain = true;
                } else {
                    isNotContain = false;
                }
            }
            Log.d("Flide.java", "ww is contain url:" + url);
            Log.d("Flide.java", "ww is contain :" + isNotContain);
            return isNotContain;
        }
    }

    /**
     * Arguments: the input URL, a single frame, a width of 320 with the height kept in proportion
     * (-1), the output path, and -y to overwrite. For example, a 1920x1080 source gives a 320x180
     * JPEG.
     */
    private String[] buildCommand(String url, String cache_path) {
        final String cmd[] = new String[]{
                "-i", url, "-vframes", "1", "-vf", "scale=320:-1", cache_path, "-y"
        };
        Log.d(tag, "ww CMD:" + Arrays.toString(cmd));
        return cmd;
    }



    private void runFFmpeg() {
        imageView.setImageResource(placeHolderRes);
        if (FFmpeg.loadBinary(context.getApplicationContext())) {
            final String cmd[] = buildCommand(url, cachePath);
            try {
                FFmpeg ffmpeg = new FFmpeg(context);
                ffmpeg.killRunningProcesses();
                // Every outcome goes through postSuccess or postError, so the view is touched only
                // on the Handler's thread.
                ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {
                    @Override
                    public void onFailure(String s) {
                        Log.d(tag, "ffmpeg onFailure!");
                        postError(s);
                    }

                    @Override
                    public void onFinish() {
                        Log.d(tag, "onFinish CMD:" + Arrays.toString(cmd));
                    }

                    @Override
                    public void onProgress(String s) {
                        Log.d(tag, "ffmpeg onProgress:" + s);
                    }

                    @Override
                    public void onStart() {
                        Log.d(tag, "onStart CMD:" + Arrays.toString(cmd));
                    }

                    @Override
                    public void onSuccess(String s) {
                        Log.d(tag, "ww ffmpeg onSuccess!");
                        postSuccess();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                postError(e.getMessage());
            }
        } else {
            Log.d(tag, "LoadBinary Error");
            postError("LoadBinary Error");
        }
    }

    private static void removePending(String url) {
        synchronized (Flide.class) {
            synchronized (Flide.class) {
                fileArrayList.remove(url);
            }
        }
    }

    //不提供用戶自己呼叫
    private void postSuccess() {
        post(new OnSuccessRunnable());
    }

    //不提供用戶自己呼叫
    private void notifyError(String msg) {
        // The URL leaves the pending list even when the view's tag no longer matches, so a failed
        // URL can be retried.
        removePending(url);
        if (isTagMatch(imageView, url)) {
            imageView.setTag(R.layout.abc_action_mode_bar, null);
            imageView.setImageResource(errorRes);
            Log.d(tag, "ww onError:" + url);
        } else {
            Log.d(tag, "ww onError but Tag not matched:" + url);
        }

        //User's callback
        if (listener != null)
            listener.onError(msg);
    }

    /**
     * Deletes only the regular files in the cache folder, not subfolders, and empties the pending
     * list so any URL can be requested again.
     */
    public static void cleanDiskCache(Context context) {
        File dir = new File(getCacheDirPath());
        File files[] = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile())
                    f.delete();
            }
        }
        fileArrayList.clear();
    }

    /**
     * Dropping the tag makes an in-flight result leave this view alone, though the listener still
     * fires.
     */
    public static void clear(ImageView imageView) {
        if (imageView != null) {
            imageView.setTag(R.layout.abc_action_mode_bar, null);
        }
    }

    private void postError(String msg) {
        post(() -> notifyError(msg));
    }

    /**
     * Returns true only for a non-null view whose tag equals url.
     */
    public static boolean isTagMatch(ImageView imageView, String url) {
        if (imageView != null) {
            Object tag = imageView.getTag(R.layout.abc_action_mode_bar);
            if (tag != null) {
                return tag.equals(url);
            }
        }
        return false;
    }

    /**
     * A live soft reference returns the bitmap without decoding. Otherwise the file is decoded,
     * and decodeFile yields null for a missing or unreadable file. A new map entry is added only
     * when there was none before and decoding succeeded.
     */
    public static Bitmap loadBitmap(String cachePath) {
        Log.d("Flide.java", "ww loadBitmap cachePath:" + cachePath);
        Bitmap bitmap = null;
        SoftReference<Bitmap> softReference = softReferenceHasMap.get(cachePath);
        if (softReference != null) {
            Log.d("Flide.java", "ww softReference != null:" + softReference.toString());
            bitmap = softReference.get();
            if (bitmap == null) {
                Log.d("Flide.java", "ww softReference  bitmap == null:");
                bitmap = BitmapFactory.decodeFile(cachePath);
            }
        } else {
            try {
                bitmap = BitmapFactory.decodeFile(cachePath);
                Log.d("Flide.java", "ww softReference == null:" + bitmap);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (bitmap != null) {
                Log.d("Flide.java", "ww bitmap != null:" + bitmap);
                //軟引用SoftReference
                softReferenceHasMap.put(cachePath, new SoftReference<Bitmap>(bitmap));
            }
        }
        return bitmap;
    }

    public static void setTag(ImageView imageView, String url) {
        if (imageView != null) {
            imageView.setTag(R.layout.abc_action_mode_bar, url);
        }
    }

    public static Flide with(Context context) {
        return new Flide(context);
    }

    /**
     * Deletes this instance's cache file and returns true when it is already gone; load() must run
     * first so that cachePath is set.
     */
    public boolean cleanCache() {
        File file = new File(cachePath);
        if (file.exists()) {
            return file.delete();
        } else {
            return true;
        }
    }

    public Flide error(int resourceId) {
        errorRes = resourceId;
        return this;
    }

    /**
     * Returns false when no URL was loaded or the URL is already pending. The tag and placeholder
     * are set before the pending check, so they change even when false is returned.
     */
    public boolean into(ImageView imageView) {
        if (url == null) {
            return false;
        } else {
            this.imageView = imageView;
            setTag(imageView, url);
            imageView.setImageResource(placeHolderRes);
            if (tryAddPending(url)) {
                File f = new File(cachePath);
                // An empty file counts as a miss and is extracted again; a hit is delivered at
                // once, before into() returns.
                if (f.exists() && f.length() > 0) {
                    notifySuccess(true);
                } else {//cache miss
                    runFFmpeg();
                }
                return true;
            } else {
                Log.d(tag, "ww Already Added before:" + url);
                return false;
            }
        }
    }

    public Flide listener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public Flide load(String url) {
        this.url = url;
        // Slashes become underscores so the url forms one file name inside the cache folder,
        // e.g. "cam/1" gives "cam_1.jpg". url must not be null here.
        cachePath = getCacheDirPath() + File.separator + url.replace("/", "_") + ".jpg";
        return this;
    }

    public Flide placeHolder(int resourceId) {
        placeHolderRes = resourceId;
        return this;
    }

    /**
     * Every callback is a no-op by default, so a subclass overrides only what it needs.
     */
    public static class Listener {
        public void onSuccess(String path, boolean isCache) {
        }

        public void onError(String msg) {
        }
    }

    /**
     * Reached only after FFmpeg has written the file, so it reports isHit as false.
     */
    class OnSuccessRunnable implements Runnable {
        @Override
        public void run() {
            notifySuccess(false);
        }


    }

}
