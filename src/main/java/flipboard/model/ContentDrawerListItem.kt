/*
 * Contract a drawer row is rendered from: its text, icon, badge count and edit permission, plus
 * whether it opens children.
 */
package flipboard.model

/**
 * An entry of a content drawer list (a section, a folder of sections, an account): what the row
 * shows and whether it opens a sub-list.
 */
interface ContentDrawerListItem {
    fun getTitle(): String?

    fun getDescription(): String?

    fun getIcon(): String?

    fun getItemType(): Int

    /**
     * When true, getChildren supplies the sub-list the row opens.
     */
    fun isFolder(): Boolean

    fun getChildren(): List<ContentDrawerListItem>?

    fun getUnreadCount(): Int

    fun hideImageURL(): Boolean

    fun getTitleSuffix(): String?

    fun canEdit(): Boolean
}
