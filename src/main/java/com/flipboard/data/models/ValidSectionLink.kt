/*
 * Parcelable section link. Its remote id is never null, but it may be blank, which isDisabled
 * reports. The secondary constructor maps a server link's field names onto this model and leaves
 * type, feedType, service, isPrivate and linkId at their defaults. url prefers targetURL over
 * rssURL. writeToParcel and createFromParcel must keep the same field order; tags travel as a list
 * and come back as a set.
 */
package com.flipboard.data.models

import android.os.Parcel
import android.os.Parcelable

/**
 * A link to a section (a profile, magazine, topic or feed) that has at least a remote id, so it can
 * be opened. [type] tells what the link points at ("author", "magazine", "topic"...).
 */
data class ValidSectionLink(
    val remoteId: String,
    val type: String? = null,
    val feedType: String? = null,
    val title: String? = null,
    val description: String? = null,
    val image: ValidImage? = null,
    val service: String? = null,
    val isPrivate: Boolean = false,
    val displayName: String? = null,
    val linkId: String? = null,
    val rssURL: String? = null,
    val imageUrl: String? = null,
    val shortTitle: String? = null,
    val targetURL: String? = null,
    val contextID: String? = null,
    val isFlippable: Boolean = false,
    val linkProviderIcon: String? = null,
    val tags: Set<String>? = null,
) : Parcelable {

    /** The address the link points at: its target page, else its feed; null when it has neither. */
    val url: String?
        get() = targetURL ?: rssURL

    /**
     * Builds a link from the fields of a server section link: [sectionID] becomes the remote id,
     * [sectionTitle], [sectionDescription], [sectionImage] and [sectionSourceDisplayName] the title,
     * description, image and display name.
     */
    constructor(
        sectionID: String,
        sectionTitle: String,
        sectionDescription: String?,
        rssURL: String?,
        sectionImageURL: String?,
        sectionImage: ValidImage?,
        sectionSourceDisplayName: String?,
        sectionShortTitle: String?,
        targetURL: String?,
        contextID: String?,
        isFlippable: Boolean,
        linkProviderIcon: String?,
        tags: Set<String>?,
    ) : this(
        remoteId = sectionID,
        title = sectionTitle,
        description = sectionDescription,
        image = sectionImage,
        displayName = sectionSourceDisplayName,
        rssURL = rssURL,
        imageUrl = sectionImageURL,
        shortTitle = sectionShortTitle,
        targetURL = targetURL,
        contextID = contextID,
        isFlippable = isFlippable,
        linkProviderIcon = linkProviderIcon,
        tags = tags,
    )

    /**
     * Each write has a matching read at the same position in createFromParcel. A new field must go
     * into both at the same position, or every later field is read wrongly.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(remoteId)
        parcel.writeString(type)
        parcel.writeString(feedType)
        parcel.writeString(title)
        parcel.writeString(description)
        // writeParcelable records the image's class name and handles null, so the reader passes
        // ValidImage's class loader to rebuild it.
        parcel.writeParcelable(image, flags)
        parcel.writeString(service)
        // Booleans are written as 0/1 ints; any nonzero value reads back as true.
        parcel.writeInt(if (isPrivate) 1 else 0)
        parcel.writeString(displayName)
        parcel.writeString(linkId)
        parcel.writeString(rssURL)
        parcel.writeString(imageUrl)
        parcel.writeString(shortTitle)
        parcel.writeString(targetURL)
        parcel.writeString(contextID)
        parcel.writeInt(if (isFlippable) 1 else 0)
        parcel.writeString(linkProviderIcon)
        // A null tag set is written as a null list and reads back as null. Otherwise the set's
        // iteration order is written, and the rebuilt set keeps that order.
        parcel.writeStringList(tags?.toList())
    }

    override fun describeContents(): Int = 0

    /** The id of the section the link leads to (its remote id). */
    val sectionId: String
        get() = remoteId

    /** Whether the link leads to the author of the content it is attached to. */
    val isAuthor: Boolean
        get() = type == "author"

    /** The name the link goes by in a text: its display name, else its title. */
    val name: String?
        get() = displayName ?: title

    /** Whether the link leads nowhere (it names no section), so it can't be opened. */
    val isDisabled: Boolean
        get() = remoteId.isBlank()

    companion object CREATOR : Parcelable.Creator<ValidSectionLink> {
        // A null remote id in the parcel becomes an empty string, so the rebuilt link reports
        // itself disabled instead of failing.
        override fun createFromParcel(parcel: Parcel): ValidSectionLink = ValidSectionLink(
            remoteId = parcel.readString().orEmpty(),
            type = parcel.readString(),
            feedType = parcel.readString(),
            title = parcel.readString(),
            description = parcel.readString(),
            image = parcel.readParcelable(ValidImage::class.java.classLoader),
            service = parcel.readString(),
            isPrivate = parcel.readInt() != 0,
            displayName = parcel.readString(),
            linkId = parcel.readString(),
            rssURL = parcel.readString(),
            imageUrl = parcel.readString(),
            shortTitle = parcel.readString(),
            targetURL = parcel.readString(),
            contextID = parcel.readString(),
            isFlippable = parcel.readInt() != 0,
            linkProviderIcon = parcel.readString(),
            tags = parcel.createStringArrayList()?.toSet(),
        )

        override fun newArray(size: Int): Array<ValidSectionLink?> = arrayOfNulls(size)
    }
}
