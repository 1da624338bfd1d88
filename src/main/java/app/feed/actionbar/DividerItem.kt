/*
 * Divider entry whose brand-safety flag is fixed when it is built and defaults to false.
 */
package app.feed.actionbar

class DividerItem(private val isBrandSafetyOk: Boolean = false) : PackageItem(ItemType.Types.ViewType.DIVIDER, false, false, false), BrandSafe {
    override val isBrandSafe: Boolean
        get() = isBrandSafetyOk
}
