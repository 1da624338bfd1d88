/*
 * Shows plain feed text. It adds nothing to FLStaticTextView, whose inherited
 * setText(CharSequence) already meets FLTextIntf.
 */
package flipboard.gui;

import android.content.Context;
import android.util.AttributeSet;

/** The text view of plain text items; it takes its text through {@link FLTextIntf}. */
public class FLItemTextView extends FLStaticTextView implements FLTextIntf {
    public FLItemTextView(Context context) {
        super(context);
    }

    public FLItemTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
