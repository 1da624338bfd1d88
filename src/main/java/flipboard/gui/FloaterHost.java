/*
 * Describes the contract between the feed and a floating view. Scroll distance maps to the offset:
 * with a collapse distance of 400, scrolling 100 pixels means an offset of 0.25. The offset
 * reaches the view through whichever offset method it overrides.
 */
package flipboard.gui;

import android.view.ViewGroup;

/**
 * A view that can float over the feed once its item scrolls away: the feed moves it by an
 * offset from 0 (the full view in its place) to 1 (collapsed into the floater), over
 * {@link #getCollapseDistance()} pixels of scrolling. Views implement one of the two offset
 * methods, {@link #applyOffset} or {@link #updateCollapseProgress}; each calls the other.
 */
public interface FloaterHost<T> {
    /** Shows the view at {@code offset} (0 full, 1 collapsed). */
    default void applyOffset(float offset) {
        // Forwarding lets a view that overrides only updateCollapseProgress answer applyOffset
        // calls too.
        updateCollapseProgress(offset);
    }

    /** Shows the view collapsed by {@code ratio} (0 full, 1 collapsed): {@link #applyOffset} by another name. */
    default void updateCollapseProgress(float ratio) {
        // The mirror of applyOffset, for views that override that one instead.
        applyOffset(ratio);
    }

    /** The view that floats. */
    ViewGroup getView();

    /** How far (in pixels) the feed scrolls while the view collapses. */
    int getCollapseDistance();

    /** Sets who is told when the user dismisses the floater (null: nobody). */
    void setOnFloaterDismissListener(FloaterDismissListener listener);
}
