/*
 * Sends a flip to the server and converts between the two Magazine models. flip returns an
 * Observable that fails both for a magazine with no target and for a refused post, so callers
 * handle every failure in one error callback. toModelMagazine and toDataMagazine copy fields
 * across and fill gaps with defaults.
 */
package flip

import com.flipboard.data.models.Magazine
import flipboard.model.FlapObjectResult
import flipboard.service.FlipboardManager
import flipboard.service.MagazineVisibility
import io.reactivex.Observable

/**
 * Flips (posts) a link into one of the user's magazines through the server's compose call, and
 * turns the app's magazine records into the ones the flip listeners take.
 */
object FlipPoster {

    /**
     * Posts [url] with the [caption] into [magazine]; [sectionId] is the section the link was
     * found in (null when shared from outside). Fails when the server refuses the post.
     */
    fun flip(
        url: String,
        caption: String,
        service: String?,
        sectionId: String?,
        magazine: flipboard.model.Magazine
    ): Observable<FlapObjectResult<String>> {
        // The post goes to magazineTarget, else remoteid; with neither, an error Observable comes
        // back instead of a thrown exception.
        val target = magazine.magazineTarget ?: magazine.remoteid
            ?: return Observable.error(IllegalArgumentException("magazine without a target"))
        // Posts to a one-element target list, and a null service is sent as a fixed default.
        return FlipboardManager.instance.flapClient.client
            .composePost(caption, service ?: "flipboard", url, sectionId, listOf(target), emptyList())
            .map { result ->
                if (!result.success) {
                    // Throwing inside map turns a refused post into onError; the message is
                    // displaymessage, else errormessage, else a fixed text.
                    throw RuntimeException(result.displaymessage ?: result.errormessage ?: "flip failed")
                }
                result
            }
    }

    /**
     * [magazine] (as the community and magazine lists send it) as the flip pickers take it; a
     * magazine in a community list is a community group.
     */
    fun toModelMagazine(magazine: Magazine, feedType: String = "magazine"): flipboard.model.Magazine =
        flipboard.model.Magazine(
            remoteid = magazine.remoteId,
            title = magazine.title,
            description = magazine.description,
            feedType = feedType,
            magazineVisibility = if (magazine.isPrivate) MagazineVisibility.privateMagazine else MagazineVisibility.publicMagazine,
            magazineTarget = magazine.magazineTarget,
            service = magazine.service,
        ).apply {
            // These are copied after construction because the constructor call above does not take
            // them.
            imageURL = magazine.imageUrl
            magazineDateCreated = magazine.dateCreated
            magazineCategory = magazine.category
            magazineIsDefault = magazine.isDefault
        }

    /** [magazine] as the flip listeners take it. */
    fun toDataMagazine(magazine: flipboard.model.Magazine): Magazine {
        // A null remoteid gives "", which is used for remoteId, id and, when there is no target,
        // magazineTarget; for example, remoteid "m1" with no target gives target "m1".
        val remoteId = magazine.remoteid ?: ""
        // Other gaps get defaults: an empty title and description, the fixed service, public
        // visibility, and the image's largest available URL when imageURL is null; authorId is
        // always the current user's uid.
        return Magazine(
            title = magazine.title ?: "",
            remoteId = remoteId,
            service = magazine.service ?: "flipboard",
            magazineTarget = magazine.magazineTarget ?: remoteId,
            description = magazine.description ?: "",
            imageUrl = magazine.imageURL ?: magazine.image?.largestAvailableUrl,
            dateCreated = magazine.magazineDateCreated,
            id = remoteId,
            visibility = magazine.magazineVisibility?.key ?: MagazineVisibility.publicMagazine.key,
            category = magazine.magazineCategory,
            isDefault = magazine.magazineIsDefault,
            authorId = FlipboardManager.instance.user.uid
        )
    }
}
