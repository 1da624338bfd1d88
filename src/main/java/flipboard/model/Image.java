/*
 * Holds a server-sent image and picks URLs and display hints out of it. variantUrls keeps the four
 * variant URLs in size order, with indices that match VARIANT_SIDES. The smallest, largest and
 * best-fit lookups scan that array and skip blank entries. hints and hint re-split the
 * comma-separated original_hints string on every call, feeding the dominant colours, focus point
 * and still flag.
 */
package flipboard.model;

import android.graphics.Color;
import android.graphics.PointF;

/**
 * An image as the server sends it: its URLs and the size of the original.
 */
public class Image {
    public String mediumURL;
    public String smallURL;
    public String largeURL;
    public String xlargeURL;
    /** The URL of the original, full-size image, when the server sends it. */
    public String originalURL;
    public int original_width;
    public int original_height;
    /**
     * The server's hints about the original, comma separated: "domcolor 1a2b3c 445566",
     * "focus 120 80" (pixels of the original), "still", "graphic", "nocrop"...
     */
    public String original_hints;
    /** Whether the image may be saved to the device; absent in the server's data means allowed. */
    public boolean canSaveImage = true;
    /** The background colour the server suggests behind the image, as "#rrggbb" (or "rrggbb"); null when none. */
    @com.google.gson.annotations.SerializedName("backgroundColorHint")
    public String backgroundColorHintValue;

    /** The suggested background colour as a colour int; null when none is given or it can't be read. */
    public Integer getBackgroundColorHint() {
        String value = backgroundColorHintValue;
        if (value == null || value.isEmpty()) {
            return null;
        }
        try {
            // Color.parseColor needs a leading '#', so one is added when missing: "1a2b3c" becomes
            // "#1a2b3c". Text it can't parse throws IllegalArgumentException, which is reported as
            // null.
            return Color.parseColor(value.startsWith("#") ? value : "#" + value);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Width divided by height of the original; 0 when its size is not known. */
    public float aspectRatio() {
        // Guards the division: 1200 by 800 gives 1.5, while a missing size (0) gives 0 instead of
        // infinity or NaN.
        if (original_width <= 0 || original_height <= 0) {
            return 0f;
        }
        return (float) original_width / original_height;
    }

    /** Whether the image has a URL to load it from (same as {@link #hasUrl()}). */
    public boolean hasValidUrl() {
        return hasUrl();
    }

    /** Whether the image has a URL to load it from. */
    public boolean hasUrl() {
        // Only mediumURL counts: an image with just a small, large or original URL reports false.
        return mediumURL != null && !mediumURL.isEmpty();
    }

    /** Nominal longest side, in pixels, of the small, medium, large and xlarge variants. */
    private static final int[] VARIANT_SIDES = {240, 500, 1000, 2000};

    /**
     * The order small, medium, large, xlarge matches VARIANT_SIDES index by index, which
     * getBestFitUrl relies on; originalURL is never among the choices.
     */
    private String[] variantUrls() {
        return new String[]{smallURL, mediumURL, largeURL, xlargeURL};
    }

    /**
     * A whitespace-only URL counts as unset here, unlike hasUrl, which only rejects empty strings.
     */
    private static boolean isSet(String url) {
        return url != null && !url.trim().isEmpty();
    }

    private String[] hints() {
        if (original_hints == null || original_hints.isEmpty()) {
            return new String[0];
        }
        // "domcolor 1a2b3c 445566, focus 120 80" splits into two trimmed hints; nothing is cached,
        // so each caller re-parses.
        String[] hints = original_hints.split(",");
        for (int i = 0; i < hints.length; i++) {
            hints[i] = hints[i].trim();
        }
        return hints;
    }

    /** The first hint whose first word is [name], split into its words; null when there is none. */
    private String[] hint(String name) {
        for (String hint : hints()) {
            // Words are separated by one or more spaces and the hint's name is the first word; the
            // first matching hint wins.
            String[] words = hint.split(" +");
            if (words.length > 0 && words[0].equals(name)) {
                return words;
            }
        }
        return null;
    }

    /** The URL of the largest variant the server sent, or null when it sent none. */
    /** The image's URL as reports show it: the largest one available. */
    public Image() {
    }

    /** An image known only by its original URL and its large rendition (either may be null). */
    public Image(String originalURL, String largeURL) {
        this.originalURL = originalURL;
        this.largeURL = largeURL;
    }

    /**
     * Returns the largest variant's URL, the same as getLargestAvailableUrl.
     */
    public String getImage() {
        return getLargestAvailableUrl();
    }

    /** The URL of the smallest variant of the image (same as {@link #getSmallestAvailableUrl()}). */
    public String getSmallestUrl() {
        return getSmallestAvailableUrl();
    }

    /** The URL of the smallest variant the server sent, or null when it sent none. */
    public String getSmallestAvailableUrl() {
        // Scans from small upward and returns the first non-blank URL.
        String[] urls = variantUrls();
        for (String url : urls) {
            if (isSet(url)) {
                return url;
            }
        }
        return null;
    }

    public String getLargestAvailableUrl() {
        String[] urls = variantUrls();
        // Scans from xlarge down to small; originalURL is not considered, so an image with only
        // originalURL gives null.
        for (int i = urls.length - 1; i >= 0; i--) {
            if (isSet(urls[i])) {
                return urls[i];
            }
        }
        return null;
    }

    /**
     * The URL of the smallest variant whose longest side covers [width] x [height] pixels; the
     * largest variant when none is big enough, null when there is none.
     */
    public String getBestFitUrl(int width, int height) {
        // Only the longer side is compared. For 300 x 600, needed is 600, so small (240) and
        // medium (500) are passed over and large (1000) is taken if set, else xlarge (2000).
        // Asking for 3000 finds none and falls back to the largest; 0 takes the smallest set
        // variant.
        int needed = Math.max(width, height);
        String[] urls = variantUrls();
        for (int i = 0; i < urls.length; i++) {
            if (isSet(urls[i]) && VARIANT_SIDES[i] >= needed) {
                return urls[i];
            }
        }
        return getLargestAvailableUrl();
    }

    /** The image's dominant colours from its "domcolor" hint, most dominant first; empty without one. */
    public int[] getDominantColors() {
        String[] words = hint("domcolor");
        if (words == null) {
            return new int[0];
        }
        // The array is sized for every colour word and count tracks the ones that parse, so
        // "domcolor 1a2b3c zz 445566" yields two colours after the copy below.
        int[] colors = new int[words.length - 1];
        int count = 0;
        for (int i = 1; i < words.length; i++) {
            try {
                colors[count] = Color.parseColor("#" + words[i]);
                count++;
            } catch (IllegalArgumentException e) {
                // a malformed colour is left out
            }
        }
        int[] result = new int[count];
        System.arraycopy(colors, 0, result, 0, count);
        return result;
    }

    /**
     * The point to keep in view when the image is cropped, from its "focus x y" hint, as fractions
     * (0..1) of the original's width and height; null without the hint or the original's size.
     */
    public PointF getFocus() {
        String[] words = hint("focus");
        // Needs the name and two numbers, plus a positive original size so the division below
        // can't be by zero.
        if (words == null || words.length < 3 || original_width <= 0 || original_height <= 0) {
            return null;
        }
        try {
            // Coordinates must be whole pixels: "focus 120 80" on a 1200 x 800 original gives
            // (0.1, 0.1), while "120.5" fails parsing and returns null.
            float x = Integer.parseInt(words[1]);
            float y = Integer.parseInt(words[2]);
            return new PointF(x / original_width, y / original_height);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Whether the server marked the image "still" (not animated). */
    public boolean isStill() {
        for (String hint : hints()) {
            // Only a hint that is exactly "still" counts; one with extra words after it does not
            // match.
            if (hint.equals("still")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The image already loaded by an ad SDK, shown instead of fetching a URL; never sent to or
     * read from the server.
     */
    private transient android.graphics.drawable.Drawable drawable;

    public android.graphics.drawable.Drawable getDrawable() {
        return drawable;
    }

    public void setDrawable(android.graphics.drawable.Drawable drawable) {
        this.drawable = drawable;
    }

    /** The address of the video this image stands for (a poster image's stream); null for plain images. */
    public String videoURL;

    public String getVideoURL() {
        return videoURL;
    }

    public String getMediumURL() {
        return mediumURL;
    }
}
