/*
 * Reads the section layout choice from the global shared preferences each time it is asked, with
 * no caching.
 */
package settings

import flipboard.service.GlobalPrefs

/**
 * How section feeds are laid out, as the user set it in the display settings.
 */
object SectionMode {
    /**
     * When the key has never been written it reads as false, which means flipped pages.
     */
    private const val PREF_KEY_NGL_TOGGLE = "pref_key_ngl_toggle"

    /**
     * Whether sections are shown as scrolling (next-generation layout) feeds rather than flipped
     * pages. Read on every call, so a page view built under the other setting can be told apart.
     */
    @JvmStatic
    fun newGazette(): Boolean = GlobalPrefs.getGlobalSharedPrefs().getBoolean(PREF_KEY_NGL_TOGGLE, false)
}
