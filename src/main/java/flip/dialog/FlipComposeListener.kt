package flip.dialog

import com.flipboard.data.models.Magazine

/**
 * Told what happens in the flip composer: the item was flipped into magazines, the user asked to
 * make a new magazine, or the composer closed. Listeners implement the calls they care about.
 */
interface FlipComposeListener {
    /**
     * The item was posted into [magazinesPosted]; [wasFlipped] tells whether the user wrote a
     * caption with it, and [position] is the caption's length.
     */
    fun onMagazinesPosted(magazinesPosted: MutableList<Magazine>, wasFlipped: Boolean, position: Int) =
        onFlipped(magazinesPosted, wasFlipped, position)

    /**
     * The item was posted into [magazinesPosted]; [perspectiveEnabled] tells whether the user
     * wrote a caption (a "perspective") with it, of [maxFlipThoughtLength] characters.
     */
    fun onFlipped(magazinesPosted: List<Magazine>, perspectiveEnabled: Boolean, maxFlipThoughtLength: Int) {}

    /** The composer closed (after flipping or not). */
    fun onDismissed() {}

    /**
     * The user asked to make a new magazine to flip into; [onCreatedCallback] gets the new
     * magazine's id, or null when none was made.
     */
    fun onGalleNex(onCreatedCallback: (String?) -> Unit) {}
}
