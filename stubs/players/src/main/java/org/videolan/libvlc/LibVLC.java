/* Stand-in for LibVLC's LibVLC instance (the real one loads Android-only native code): keeps the
 * context, the options it was created with and whether it was released; decodes nothing. */
package org.videolan.libvlc;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class LibVLC {
    private final Context context;
    private final List<String> options;
    private boolean released;

    public LibVLC(Context context, List<String> options) {
        this.context = context;
        this.options = options == null ? new ArrayList<>() : new ArrayList<>(options);
    }

    public void release() {
        released = true;
    }
}
