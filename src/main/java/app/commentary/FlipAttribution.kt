/*
 * Holds the attribution shown for a flip (caption, linked sections, author, target magazine,
 * creation time and two context flags) and moves it across Android Parcels. writeToParcel and the
 * Parcel constructor must write and read the same fields in the same order, with an int 0/1 marker
 * ahead of the nullable list and the nullable Long. CREATOR hands the constructor to the
 * framework. equals, hashCode and toString cover all eight properties, as a data class would.
 */
package app.commentary

import android.os.Parcel
import android.os.Parcelable
import com.flipboard.data.models.ValidSectionLink
import java.util.ArrayList

class FlipAttribution(
    val captionText: String?,
    val sectionLinks: List<ValidSectionLink>?,
    val authorDisplayName: String?,
    val authorAvatarUrl: String?,
    val targetMagazineTitle: String?,
    val dateCreated: Long?,
    val contextItemIsStatus: Boolean,
    val isContextItem: Boolean
) : Parcelable {
    /**
     * The cast to List<ValidSectionLink> is unchecked because the list is built with nullable
     * elements from readParcelable.
     */
    @Suppress("UNCHECKED_CAST")
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readInt().let {
            // A 0 marker means writeToParcel saw a null list; otherwise the count follows, then
            // that many parcelables, loaded with this class's class loader.
            if (it == 0) null else {
                val size = parcel.readInt()
                ArrayList<ValidSectionLink?>(size).apply {
                    for (i in 0 until size) {
                        add(parcel.readParcelable(FlipAttribution::class.java.classLoader))
                    }
                } as List<ValidSectionLink>
            }
        },
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readInt().let { if (it == 0) null else parcel.readLong() },
        parcel.readInt() != 0,
        parcel.readInt() != 0
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(captionText)
        // The marker before the size lets the reader tell a null list from an empty one: null
        // writes only 0, while an empty list writes 1 then 0.
        if (sectionLinks == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(sectionLinks.size)
            sectionLinks.forEach { parcel.writeParcelable(it, flags) }
        }
        parcel.writeString(authorDisplayName)
        parcel.writeString(authorAvatarUrl)
        parcel.writeString(targetMagazineTitle)
        // Uses the same 0/1 marker scheme as the list, so a null date survives the round trip
        // instead of becoming 0.
        if (dateCreated == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeLong(dateCreated)
        }
        // Booleans are stored as the ints 1 or 0 and read back as != 0.
        parcel.writeInt(if (contextItemIsStatus) 1 else 0)
        parcel.writeInt(if (isContextItem) 1 else 0)
    }

    override fun describeContents(): Int = 0

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FlipAttribution) return false
        if (captionText != other.captionText) return false
        if (sectionLinks != other.sectionLinks) return false
        if (authorDisplayName != other.authorDisplayName) return false
        if (authorAvatarUrl != other.authorAvatarUrl) return false
        if (targetMagazineTitle != other.targetMagazineTitle) return false
        if (dateCreated != other.dateCreated) return false
        if (contextItemIsStatus != other.contextItemIsStatus) return false
        return isContextItem == other.isContextItem
    }

    /**
     * Folds each property hash with the usual 31 multiplier, with null counting as 0, so objects
     * equal under equals get equal hashes.
     */
    override fun hashCode(): Int {
        var result = captionText?.hashCode() ?: 0
        result = 31 * result + (sectionLinks?.hashCode() ?: 0)
        result = 31 * result + (authorDisplayName?.hashCode() ?: 0)
        result = 31 * result + (authorAvatarUrl?.hashCode() ?: 0)
        result = 31 * result + (targetMagazineTitle?.hashCode() ?: 0)
        result = 31 * result + (dateCreated?.hashCode() ?: 0)
        result = 31 * result + if (contextItemIsStatus) 1 else 0
        result = 31 * result + if (isContextItem) 1 else 0
        return result
    }

    override fun toString(): String {
        return "FlipAttribution(captionText=$captionText, sectionLinks=$sectionLinks, " +
            "authorDisplayName=$authorDisplayName, authorAvatarUrl=$authorAvatarUrl, " +
            "targetMagazineTitle=$targetMagazineTitle, dateCreated=$dateCreated, " +
            "contextItemIsStatus=$contextItemIsStatus, isContextItem=$isContextItem)"
    }

    companion object CREATOR : Parcelable.Creator<FlipAttribution> {
        override fun createFromParcel(parcel: Parcel): FlipAttribution = FlipAttribution(parcel)
        override fun newArray(size: Int): Array<FlipAttribution?> = arrayOfNulls(size)
    }
}
