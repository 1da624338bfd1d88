/*
 * Describes one page layout as a portrait list of areas and an optional landscape list, where each
 * area may override its position and size for portrait only. Callers get the current orientation's
 * values from getAreas(portrait) and from each Area's getters taking portrait.
 * isAllowedAsFirstPage(requiresFirstItemAd) filters the layouts that may open a section. The item
 * count comes from the portrait list alone.
 */
package flipboard.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A page layout of a section: how many items it takes and where each one sits, given separately
 * for portrait and landscape screens as fractions (0..1) of the page. {@link #types} name the kinds
 * of page it makes, so neighbouring pages can be kept from looking alike, and {@link #maxFrequency}
 * (when above 0) caps how often it may be used.
 */
public class SectionPageTemplate {
    public String name;
    public String description;
    public List<String> types = new ArrayList<>();
    public float maxFrequency;
    public boolean allowOverlayLogo;
    /**
     * True by default, so a layout may be a first page unless the server turns that off.
     */
    public boolean allowedAsFirstPage = true;
    /** The first area is big enough to hold a publisher's first-item ad. */
    public boolean allowsFirstItemAd;
    public List<Area> areas = new ArrayList<>();
    public List<Area> landscapeAreas;

    /** One item's place on the page. */
    public static class Area {
        public float x;
        public float y;
        /**
         * A new Area at 0,0 with width and height 1 fills the whole page.
         */
        public float width = 1f;
        public float height = 1f;
        /** Portrait-only values; when absent the shared ones are used. */
        public Float xPortrait;
        /**
         * The overrides are boxed Floats, so null can mean absent while 0 still counts as a real
         * override.
         */
        public Float yPortrait;
        public Float widthPortrait;
        public Float heightPortrait;
        /** The item may draw to the page's edges. */
        public boolean fullBleedPortrait;
        public boolean fullBleedLandscape;

        public Area() {
        }

        public Area(float x, float y, float width, float height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        public float getX(boolean portrait) {
            // An override applies only in portrait and only when it is non-null: x 0.5 with
            // xPortrait 0 gives 0 in portrait and 0.5 in landscape. The other three getters work
            // the same way.
            return portrait && xPortrait != null ? xPortrait : x;
        }

        public float getY(boolean portrait) {
            return portrait && yPortrait != null ? yPortrait : y;
        }

        public float getWidth(boolean portrait) {
            return portrait && widthPortrait != null ? widthPortrait : width;
        }

        public float getHeight(boolean portrait) {
            return portrait && heightPortrait != null ? heightPortrait : height;
        }
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    /** The areas for portrait screens. */
    public List<Area> getAreas() {
        return areas;
    }

    /** The areas for the given orientation; landscape falls back to the portrait ones. */
    public List<Area> getAreas(boolean portrait) {
        // Portrait, or a null or empty landscape list, gives areas. With portrait false and two
        // landscape areas, those two are returned.
        return portrait || landscapeAreas == null || landscapeAreas.isEmpty() ? areas : landscapeAreas;
    }

    /** How many items a page of this layout holds. */
    public int getNumberOfItems() {
        // Counts portrait areas only, even when landscapeAreas differs in size.
        return areas.size();
    }

    public boolean getAllowOverlayLogo() {
        return allowOverlayLogo;
    }

    public boolean isAllowedAsFirstPage() {
        return allowedAsFirstPage;
    }

    /**
     * Whether the layout may make the first page of a section; when [requiresFirstItemAd] (the
     * section's publisher places an ad on its first item), only layouts that can hold it may.
     */
    public boolean isAllowedAsFirstPage(boolean requiresFirstItemAd) {
        // With allowedAsFirstPage true and allowsFirstItemAd false, the result is true without a
        // first-item ad and false with one. With allowedAsFirstPage false, it is always false.
        return allowedAsFirstPage && (!requiresFirstItemAd || allowsFirstItemAd);
    }
}
