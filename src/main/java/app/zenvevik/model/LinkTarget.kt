/*
 * A closed hierarchy of what a link can point to: marker objects for empty, placeholder and
 * ignored targets, unspecified targets without a URL, and web links that carry a URL. Attributed
 * web links add flip attribution, a source section, a social id and a creation time, and item and
 * captioned links extend them. Tappable is a marker interface implemented only by drawable and
 * publisher article links.
 */
package app.zenvevik.model

import android.graphics.drawable.Drawable

sealed class LinkTarget {

    interface Tappable

    object Empty : LinkTarget()
    object Placeholder : LinkTarget()
    object Ignored : LinkTarget()

    /**
     * Unspecified groups targets without a URL: the Blank object and DomainLink, which holds only
     * a domain.
     */
    abstract class Unspecified: LinkTarget()
    object Blank: Unspecified()

    abstract class WebLink(val url: String) : LinkTarget()

    class DomainLink(val urlDomain: String) : Unspecified()

    class DrawableLink(url: String, val drawable: Drawable) : WebLink(url), Tappable

    /**
     * fromSectionId is private with no accessor, so subclasses and callers cannot read it.
     */
    abstract class Attributed(
        url: String,
        val flipAttributionAvatar: String?,
        private val fromSectionId: String?,
        val itemSocialId: String?,
        val dateCreated: Long,
    ) : WebLink(url) {
    }

    class ItemLink(
        url: String,
        val itemThumbnail: String?,
        val itemTitle: String?,
        /** Attribution info about the flip **/
        val flipAttributionName: String?,
        /** Attribution info about the item */
        val itemAttributionName: String?,
        flipAttributionAvatar: String?,
        fromSectionId: String?,
        articleSocialId: String?,
        dateCreated: Long
    ) : Attributed(url, flipAttributionAvatar, fromSectionId, articleSocialId, dateCreated)

    class PublisherArticleLink(
        url: String,
        val title: String?,
        private val description: String?,
        val author: String?,
        val image: String?,
        val publisherName: String?,
        val publisherAvatar: String?,
        val articleDate: Long
    ) : WebLink(url), Tappable


    class CaptionedLink(
        url: String,
        val caption: String?,
        val isImage: Boolean,

        /** Attribution info about the flip **/
        val flipAttributionName: String?,
        /** Attribution info about the asset */
        val itemAttributionName: String?,
        flipAttributionAvatar: String?,
        fromSectionId: String?,
        itemSocialId: String?,
        dateCreated: Long
    ) : Attributed(url, flipAttributionAvatar, fromSectionId, itemSocialId, dateCreated)
}
