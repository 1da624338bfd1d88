/*
 * Defines how pages and lists talk to item views: getItem and getView expose the bound item and
 * the view, and the bind calls deliver an item. Gesture questions decide whether a swipe goes to
 * the view's own content or turns the page. All defaults describe a view without scrolling content
 * that may turn the page and can't be dismissed.
 */
package flipboard.gui.section.item;

import android.view.View;

import flipboard.model.FeedItem;

/**
 * A view that shows one feed item inside a page or list.
 */
public interface ChildViewHolder {
    /** The item shown, or null before one is bound. */
    FeedItem getItem();

    /** The view that displays the item. */
    View getView();

    /**
     * Whether the view can scroll its own content by [offset] pixels (horizontally), so a swipe
     * of that size belongs to it rather than to the page. Views without scrolling content say no.
     */
    default boolean canScrollBy(int offset) {
        // Answering false sends every swipe to the page.
        return false;
    }

    /**
     * Shows [item] of [section], reached from [originSection]. Views whose item is fixed when
     * they are built keep it.
     */
    default void bindItem(flipboard.service.Section originSection, flipboard.service.Section section, FeedItem item) {
    }

    /**
     * Shows [item] of [section], laid out by [sectionTemplate] (the views that take their item
     * through this call rather than bindItem).
     */
    default void bind(flipboard.service.Section sectionTemplate, flipboard.service.Section section, FeedItem item) {
    }

    /** Whether swiping over the view may turn the page. */
    default boolean isSwipeEnabled() {
        // True by default, so only views that need the swipe themselves have to override it.
        return true;
    }

    /**
     * Whether the view scrolls its own content by [offset] pixels (same question as
     * [canScrollBy], under the name some views answer it).
     */
    default boolean canScrollOffset(int offset) {
        // Only delegates, so overriding canScrollBy alone changes this answer and canSeekTo's too.
        return canScrollBy(offset);
    }

    /**
     * Whether the view can move its own content (a video's position) by [offset], so the gesture
     * belongs to it (same question as [canScrollBy], for media views).
     */
    default boolean canSeekTo(int offset) {
        return canScrollBy(offset);
    }

    /** Whether the user may swipe the item away from the page. */
    default boolean isDismissable() {
        // False by default, so items can't be swiped away unless a view allows it.
        return false;
    }
}
