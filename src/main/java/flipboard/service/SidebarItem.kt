/*
 * Implementers expose their list key and row id, the name and service that are shown, and a set of
 * flags. Only the name, the title and visibility can be changed through this interface; verified
 * and disabled can only be read here.
 */
package flipboard.service

/**
 * An entry of the sidebar (an account, a section): the list it belongs to ([getSectionKey]), its
 * row id and how it is shown.
 */
interface SidebarItem {
    /** The list the item belongs to, e.g. "accounts". */
    fun getSectionKey(): String

    /** The item's row id within its list. */
    fun getItemId(): Int

    /** The name shown for the item. */
    var name: String?

    /** The service the item belongs to, e.g. "flipboard". */
    val service: String?

    fun isVerified(): Boolean

    fun isInvisible(): Boolean

    fun setIsInvisible(invisible: Boolean)

    fun isDisabled(): Boolean

    fun setTitle(title: String?)
}
