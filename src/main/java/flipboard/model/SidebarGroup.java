/*
 * Holds one sidebar group parsed from a feed, with helpers that find its inline-page hint and
 * change its item list in place. clearItems empties the existing list, and addItems appends to it,
 * creating a list only when there is none.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A group of the sidebar a section's feed sends along with its items (profile figures, related
 * magazines, tabs...). The server fills the fields from the feed's sidebar items.
 */
public class SidebarGroup {
    /** Identifies the group; later "group" items of the feed update the group with this id. */
    public String groupId;
    /** What the group holds ("magazines", "topics"...). */
    public String usageType;
    /** The group's heading. */
    public String title;
    /** Profile figures (followers, magazines...), for groups that show them. */
    public List<Metric> metrics;
    /** How the group is to be shown; an empty list when the server gave none. */
    public List<RenderHints> renderHints = new ArrayList<>();
    /** The group's items; null for groups without items. */
    public List<FeedItem> items;
    /** The value to report when the group is seen. */
    public String impressionValue;
    /** Shown inline, as a page of the feed (a "pagebox"), rather than in the sidebar. */
    public boolean showInline;

    /** Whether the group has any items to show. */
    public boolean hasItems() {
        // Null and empty both count as having no items.
        return items != null && !items.isEmpty();
    }

    /** The hint that places the group among the feed's pages (the one with a page index); null when none does. */
    public RenderHints getPageboxHints() {
        // Checked because the public field can be set to null despite its non-null default.
        if (renderHints != null) {
            for (RenderHints hints : renderHints) {
                // The first non-null hint with pageIndex 0 or more wins, and the default of -1 is
                // skipped. For hints with -1 then 2, the second is returned and any after it are
                // ignored.
                if (hints != null && hints.pageIndex >= 0) {
                    return hints;
                }
            }
        }
        return null;
    }

    public void clearItems() {
        if (items != null) {
            // Empties the list in place and keeps the same object; a null list stays null.
            items.clear();
        }
    }

    /** Appends [newItems] (null adds nothing) to the group's items. */
    public void addItems(List<FeedItem> newItems) {
        if (newItems == null) {
            return;
        }
        if (items == null) {
            // Created only here, so a group that never receives items keeps items null, which
            // hasItems treats as empty.
            items = new ArrayList<>();
        }
        // There is no de-duplication: adding the same item twice keeps both copies.
        items.addAll(newItems);
    }

    public void setImpressionValue(String impressionValue) {
        this.impressionValue = impressionValue;
    }

    /** A hint on how to show a sidebar group: its [type] ("sidebar", "tabs"...) and [style]. */
    public static class RenderHints {
        /** The type of the group that holds the education modules. */
        public static final String EDU_MODULES = "eduModules";

        public String type;
        public String style;
        /** For a group shown inline, the index of the feed page it goes on (at the earliest); -1 when not placed. */
        public int pageIndex = -1;
    }
}
