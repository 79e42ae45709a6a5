/*
 * A text view that always reports itself as focused and otherwise behaves as an AppCompatTextView.
 * Text effects that depend on focus, such as a marquee, then run even when the view lacks real
 * focus.
 */
package pridalin.sis.com.pridalin.player;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

public class TitleTextView extends AppCompatTextView {


    public TitleTextView(Context context) {
        super(context);
    }

    public TitleTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TitleTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean isFocused() {
        return true;
    }
}
