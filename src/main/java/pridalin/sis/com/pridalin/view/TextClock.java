package pridalin.sis.com.pridalin.view;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The live date and time on the preview screen. A plain android.widget.TextClock, named in the
 * layout; PlayActivity sets its 12- and 24-hour formats.
 */
public class TextClock extends android.widget.TextClock {

    public TextClock(Context context) {
        super(context);
    }

    public TextClock(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
